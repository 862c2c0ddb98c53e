/*
 * Records one score change for a student in a class, with a timestamp and whether it adds.
 */
package com.obnerio.pick.model

class ScoreData(
        val stuUrid: String,
        val classUrid: String,
        val score: Int,
        val timestamp: Long,
        val isAdd: Boolean
)
