/*
 * Enumerates six tabs; declaration order fixes each constant's ordinal.
 */
package com.ixlaro.app

enum class AppTab { Home, Garage, Bazaar, Deals, Shops, Profile }
