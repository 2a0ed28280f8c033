package com.solvovio.chofer

/** The readable label of a cargo category such as "mudanza_pequena"; a blank category gives "". */
fun cargoCategoryLabel(category: String): String = category.trim().replace('_', ' ').replaceFirstChar { it.uppercase() }
