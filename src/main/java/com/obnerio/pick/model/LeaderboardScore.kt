/*
 * Pairs a student with a net score and its added and deducted sums.
 */
package com.obnerio.pick.model

class LeaderboardScore(
        val student: Student,
        var total: Int,
        var add: Int,
        var minus: Int)
