/*
 * Bundles an array of student rows with an error flag and a message id.
 */
package com.obnerio.pick.utilities

class StudentExcelResult(
    val resultArray: Array<ExcelStudent>,
    val hasError: Boolean,
    val messageId: Int
)
