/*
 * Holds the shared roster state that drawing students depends on. switchClass or resetAbsent
 * rebuilds availableList from studentList minus absentList and refreshes minId, maxId and
 * peopleCount. setCondition stores the range, grouping, parity, gender and showMode filters.
 * selectGroups then reads both: it filters and shuffles availableList, cuts it into groups and
 * adds random decoy groups. Because every member lives in one object, callers need to set the
 * class and conditions before selecting.
 */
package com.obnerio.pick.utilities

import android.util.Log
import com.obnerio.pick.model.PickResult
import com.obnerio.pick.model.Student
import java.util.Calendar
import kotlin.random.Random

internal object PeopleManager {
    var showMode: Int = 0

    var minId: Int? = 1
    var maxId: Int? = 30
    var peopleCount: Int? = 1

    var studentList: MutableList<Student> = mutableListOf()
    var absentList: MutableList<Int> = mutableListOf()
    var availableList: MutableList<Student> = mutableListOf()


    internal fun switchClass(students: Array<Student>, requireResetAbsent: Boolean) {
        studentList.clear()
        for(x in students)
            studentList.add(x)
        if(requireResetAbsent) {
            absentList.clear()
        }
        updateAbsent()
    }

    internal fun resetAbsent(absentIds: Array<Int>) {
        absentList.clear()
        for(x in absentIds)
            absentList.add(x)
        updateAbsent()
    }

    private fun updateAbsent() {
        // Keeps only students whose index is not listed as absent; duplicates in absentList change
        // nothing.
        availableList = studentList.filter { !absentList.contains(it.index) }.toMutableList()
        minId = availableList.minByOrNull(Student::index)?.index
        maxId = availableList.maxByOrNull(Student::index)?.index
        // With no available students, minId and maxId fall back to 0 and peopleCount becomes 0.
        if (minId == null)
            minId = 0
        if (maxId == null)
            maxId = 0
        peopleCount = availableList.count()

    }

    private var oddTypeCondition: Int = 0  // 0 <-> All
    private var genderTypeCondition: Int = 0 // 3 <-> All


    private fun checkOddCondition(value: Int): Boolean {
        return when (oddTypeCondition) {
            0 -> true
            // 1 keeps odd indexes and 2 keeps even ones; any value other than 0, 1 or 2 rejects
            // every index.
            1 -> value % 2 != 0
            2 -> value % 2 == 0
            else -> false
        }
    }

    private fun checkGenderCondition(student: Student): Boolean {
        return when(genderTypeCondition) {
            // Gender 0 or 1 keeps only students of that gender, 3 keeps everyone, and any other
            // value rejects everyone.
            0,1 -> student.gender == genderTypeCondition
            else -> genderTypeCondition == 3
        }
    }

    private var minCondition: Int = 0
    private var maxCondition: Int = 0
    private var groupEachCondition: Int = 0
    private var groupCountCondition: Int = 0

    internal fun setCondition(min: Int, max: Int, groupEach : Int, groupCount: Int, oddType : Int, genderType: Int, showMode: Int)
    {
        minCondition = min
        maxCondition = max
        groupEachCondition = groupEach
        groupCountCondition = groupCount
        oddTypeCondition = oddType
        genderTypeCondition = genderType
        PeopleManager.showMode = showMode
    }

    internal fun selectGroups() : PickResult?
    {
        val list = availableList.filter { it.index >= minCondition
                && it.index <= maxCondition
                && checkOddCondition(it.index)
                && checkGenderCondition(it)
        }.toMutableList()

        val dt = Calendar.getInstance()
        // The shuffle is seeded from the current time, so calls at different milliseconds give
        // different orders.
        list.shuffle(java.util.Random(dt.timeInMillis))
        // Returns null when no student passes the filters, before any group is built.
        if(list.count() == 0)
            return null

        val numberList = arrayListOf<Array<Student>>()
        // Slices consecutive runs of groupEachCondition students. For example, with groupEach 3,
        // groupCount 4 and 10 students, this gives 0..2, 3..5, 6..8 and a short last group holding
        // only 9. With 5 students, the third group would start at index 6, so the loop stops.
        // Students beyond groupCount times groupEach are never placed.
        for(x in 0..(groupCountCondition - 1)){
            val _from = x * groupEachCondition
            val _to = ((x + 1) * groupEachCondition)-1

            if(_from > list.count() - 1)
                break
            else if(_to > list.count() - 1)
                numberList.add(list.subList(_from, list.count()).toTypedArray())
            else
                numberList.add(list.subList(_from , _to + 1).toTypedArray())
        }

        for((i, x) in numberList.withIndex())
            Log.i("Main","Group[${i + 1}] : ${x.joinToString(" ")}")

        // Random groups the size of the first group
        val fakeList = arrayListOf<Array<Student>>()
        val rnd = Random(System.currentTimeMillis())

        // Builds 14 decoy groups of the first group's size, each drawn with replacement, so a
        // student may repeat within a group.
        for(_tmp in 0..13){
            val fakeGroup = arrayListOf<Student>()
            for(_c in numberList[0].indices) {
                fakeGroup.add(list[rnd.nextInt(0, list.count())])
            }
            fakeList.add(fakeGroup.toTypedArray())
        }

        return PickResult(numberList.toTypedArray(), fakeList.toTypedArray())
    }
}
