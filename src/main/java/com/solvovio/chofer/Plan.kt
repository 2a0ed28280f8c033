/*
 * A plan with its price, hour count, badge and featured flag.
 */
package com.solvovio.chofer

data class Plan(val id: Int, val name: String, val caption: String, val price: Double, val hours: Int, val badge: String = "", val featured: Boolean = false)
