/*
 * Transfer invitation sheet built on TvTransferActivity.
 */
package com.fenberix.app

class TransferInvitationSheetActivity : TvTransferActivity()
