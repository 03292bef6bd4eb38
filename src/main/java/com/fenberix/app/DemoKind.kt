/*
 * Categories a demo event can have: person, vehicle or animal.
 */
package com.fenberix.app

enum class DemoKind { Person, Vehicle, Animal }
