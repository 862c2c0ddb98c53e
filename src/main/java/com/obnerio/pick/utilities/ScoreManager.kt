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
    private var initializedListener: InitializedListener? = null
    // Counts the loads started; only the latest one fills the list.
    private var loadCount = 0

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
        val load = ++loadCount

        Thread {
            val scoreDataList = ClassManager.getScore(classUrid, context)
            // The entries are built apart and handed to the list on the main thread.
            val loadedList = arrayListOf<StudentScore>()
            for (student in studentList) {
                // A student with no matching score rows still gets an entry, with an empty array.
                val scoreData = scoreDataList.filter { p -> p.stuUrid == student.urid }.toTypedArray()
                loadedList.add(StudentScore(student, scoreData))
            }

            Handler(Looper.getMainLooper()).post {
                // A load overtaken by a later switch is dropped.
                if (load != loadCount) return@post
                scoreList.addAll(loadedList)
                // The listener runs before isInitialized is set, so it still reads false inside
                // onInitialized.
                initializedListener?.onInitialized()
                isInitialized = true
            }

        }.start()
    }


    internal fun addScores(scoreDataList: Array<ScoreData>) {
        for (scoreData in scoreDataList) {
            // Only the first StudentScore with a matching urid receives the score; with none, it is
            // skipped.
            val matchStudentScore = scoreList.firstOrNull { it.student.urid == scoreData.stuUrid }
            matchStudentScore?.scoreDataList?.add(scoreData)
        }
    }

    internal fun setOnInitializedListener(listener: InitializedListener) {
        initializedListener = listener
    }

    internal fun removeOnInitializedListener() {
        initializedListener = null
    }

    interface InitializedListener {
        fun onInitialized()
    }
}
