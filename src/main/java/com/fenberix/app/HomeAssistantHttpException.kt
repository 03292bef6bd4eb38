/*
 * An IOException that keeps the failed request's status code as a field and also puts it in the
 * message.
 */
package com.fenberix.app

import java.io.IOException

class HomeAssistantHttpException(val statusCode: Int) : IOException("Home Assistant request failed ($statusCode)")
