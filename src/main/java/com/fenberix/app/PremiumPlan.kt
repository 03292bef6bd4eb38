/*
 * Premium plan kinds; OneTime is the only value.
 */
package com.fenberix.app

enum class PremiumPlan { OneTime }
