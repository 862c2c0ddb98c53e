/*
 * Holds two grids of students, one named studentList and one named fakeList.
 */
package com.obnerio.pick.model

class PickResult(
        val studentList: Array<Array<Student>>,
        val fakeList: Array<Array<Student>>
)
