package com.fenberix.app

fun tvMenuFocusColor(dark: Boolean) = if (dark) 0x40ffffff else 0x28000000
