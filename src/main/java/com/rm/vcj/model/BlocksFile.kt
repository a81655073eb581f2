/*
 * Holds a file's name and last-modified time as an immutable value with data-class equality.
 */
package com.rm.vcj.model

import java.util.Date

data class BlocksFile(
    val name: String, val lastModified: Date
)
