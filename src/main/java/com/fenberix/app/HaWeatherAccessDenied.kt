/*
 * An IOException that signals forecast access was refused.
 */
package com.fenberix.app

import java.io.IOException

internal class HaWeatherAccessDenied : IOException("Forecast access denied")
