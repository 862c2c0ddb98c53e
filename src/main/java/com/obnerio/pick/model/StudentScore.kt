/*
 * Keeps a student's positive score records and sums them into leaderboard entries, over either all
 * records or a closed time range.
 */
package com.obnerio.pick.model

class StudentScore (val student: Student, scoreDataArray: Array<ScoreData>) {

    /**
     * Records with a score of zero or less are dropped here, so deductions are counted as positive
     * amounts.
     */
    val scoreDataList = ArrayList<ScoreData>(scoreDataArray.filter { it.score > 0 })

    fun getLeaderboardScore(beginTimestamp: Long, endTimestamp: Long): LeaderboardScore {
        // Both ends are inclusive, so with begin 100 and end 200, records at 100 and at 200 both
        // count.
        val allMatchScore = scoreDataList.filter { s -> s.timestamp >= beginTimestamp && s.timestamp <= endTimestamp }
        var total = 0
        var add = 0
        var minus = 0
        allMatchScore.forEach {
            // For example, 5 added and 3 deducted give add 5, minus 3 and total 2.
            if (it.isAdd) {
                add += it.score
                total += it.score
            } else {
                minus += it.score
                total -= it.score
            }
        }
        return LeaderboardScore(student, total, add, minus)
    }

    fun getLeaderboardScore(): LeaderboardScore {
        var total = 0
        var add = 0
        var minus = 0
        scoreDataList.forEach {
            if (it.isAdd) {
                add += it.score
                total += it.score
            } else {
                minus += it.score
                total -= it.score
            }
        }
        return LeaderboardScore(student, total, add, minus)
    }
}
