package com.obnerio.pick.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obnerio.pick.model.ScoreData
import com.obnerio.pick.model.Student
import com.obnerio.pick.model.StudentScore

object ScoreManager {

    var currentClassUrid = ""
    val scoreList = arrayListOf<StudentScore>()
    var isInitialized = false
    private var intializedListener: InitializedListener? = null

    internal fun switchClass(
        studentList: Array<Student>,
        classUrid: String,
        context: Context
    ) {
        // Clearing the listener first keeps a listener set for the previous class from being told
        // when this class finishes loading.
        removeOnInitializedListener()
        currentClassUrid = classUrid
        scoreList.clear()
        isInitialized = false

        Thread {
            val scoreDataList = ClassManager.getScore(classUrid, context)
            for (student in studentList) {
                // A student with no matching score rows still gets an entry, with an empty array.
                val scoreData = scoreDataList.filter { p -> p.stuUrid == student.urid }.toTypedArray()
                this.scoreList.add(StudentScore(student, scoreData))
            }

            Handler(Looper.getMainLooper()).post {

                // The listener runs before isInitialized is set, so it still reads false inside
                // onInitialized.
                intializedListener?.onInitialized()
                isInitialized = true
            }

        }.start()
    }


    internal fun addScores(scoreDataList: Array<ScoreData>) {
        for (scoreData in scoreDataList) {
            // Only the first StudentScore with a matching urid receives the score.
            val matchStudentScore = scoreList.firstOrNull() { it.student.urid == scoreData.stuUrid }
            matchStudentScore?.scoreDataList!!.add(scoreData)
        }
    }

    internal fun setOnInitializedListener(listener: InitializedListener) {
        intializedListener = listener
    }

    internal fun removeOnInitializedListener() {
        intializedListener = null
    }

    interface InitializedListener {
        fun onInitialized()
    }
}
