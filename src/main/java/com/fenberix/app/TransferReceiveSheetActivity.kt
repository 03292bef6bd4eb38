/*
 * Receive sheet built on TvActivity.
 */
package com.fenberix.app

class TransferReceiveSheetActivity : TvActivity()
