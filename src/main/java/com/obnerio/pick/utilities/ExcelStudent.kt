package com.obnerio.pick.utilities

// Student data from excel
class ExcelStudent(val id : String, val name : String, genderStr : String) {
    val gender : Int // 0 for male, 1 for female

    /**
     * Male means "男" anywhere in the text, or exactly "male" in any case.
     */
    init {
        // Anything not recognized as male counts as female
        gender = if (genderStr.contains("男") || genderStr.toLowerCase() == "male") 0 else 1
    }
}
