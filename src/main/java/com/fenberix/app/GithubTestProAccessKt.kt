/*
 * True only when both the build flag and the request are true.
 */
package com.fenberix.app

fun githubTestProAllowed(githubBuild: Boolean, requested: Boolean): Boolean = githubBuild && requested
