package com.fenberix.app
