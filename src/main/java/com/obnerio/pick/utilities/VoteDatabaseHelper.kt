/*
 * Stores classes, students, score events and one service-name setting in a local SQLite database,
 * and converts rows to and from the Class, Student and ScoreData models. SQLiteOpenHelper runs
 * onCreate once to build the four tables, and every later call reaches the database through
 * readableDatabase or writableDatabase. Students and scores point to their class through
 * class_uuid, and scores point to their student through stu_uuid, with no foreign keys. The delete
 * paths therefore remove dependent rows themselves. The batch writers wrap their private helpers
 * in one transaction, so a thrown error discards the whole batch.
 */
package com.obnerio.pick.utilities

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.obnerio.pick.model.Class
import com.obnerio.pick.model.ScoreData
import com.obnerio.pick.model.Student

class VoteDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "vote.db", null, 1) {

    private val classTableName = "tbl_class"
    private val classUuid = "uuid"
    private val className = "name"

    private val studentTableName = "tbl_student"
    private val studentUuid = "uuid"
    private val studentName = "name"
    private val studentId = "id"
    private val studentImage = "image"
    private val studentClassUuid = "class_uuid"
    private val studentIndex = "stu_index"
    private val studentGender = "gender"

    /**
     * Score rows form a log keyed by an autoincrement id, and each row records one change for a
     * student in a class; the only writer here, addScore, inserts and never updates.
     */
    private val scoreTableName = "tbl_score"
    private val scoreStudentUuid = "stu_uuid"
    private val score = "score"
    private val scoreTimestamp = "timestamp"
    private val scoreId = "id"
    private val scoreClassUuid = "class_uuid"
    private val scoreAction = "score_action"

    /**
     * Key-value table; only the service_name key is read or written by this class.
     */
    private val generalTableName = "tbl_general"
    private val generalKey = "general_key"
    private val generalValue = "general_value"

    private val serviceNameHeader = "service_name"

    /**
     * Runs only when vote.db does not exist yet; the general table is created last and seeds its
     * placeholder row.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        createClassTable(db)
        createStudentTable(db)
        createScoreTable(db)
        createGeneralTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    private fun createClassTable(db: SQLiteDatabase?) {
        val sql = "CREATE TABLE if not exists $classTableName($classUuid text PRIMARY KEY, $className text)"
        db?.execSQL(sql)
    }

    private fun createStudentTable(db: SQLiteDatabase?) {
        val sql =
            "CREATE TABLE if not exists $studentTableName ( $studentUuid text PRIMARY KEY, $studentName " +
                    "text, " +
                    "$studentId text, " +
                    "$studentIndex integer, " +
                    "$studentClassUuid text, $studentImage blob, $studentGender integer)"
        db?.execSQL(sql)
    }

    private fun createScoreTable(db: SQLiteDatabase?) {
        val sql =
            "CREATE TABLE if not exists $scoreTableName ( $scoreId integer PRIMARY KEY " +
                    "AUTOINCREMENT, $scoreStudentUuid text, $score integer, $scoreTimestamp integer, $scoreClassUuid text, $scoreAction text)"
        db?.execSQL(sql)
    }

    private fun createGeneralTable(db: SQLiteDatabase?) {
        val sql =
            "CREATE TABLE if not exists $generalTableName ( $generalKey text PRIMARY KEY, $generalValue text)"
        db?.execSQL(sql)

        // Seed the service name row with the "null" placeholder so it can be updated later
        val initData = ContentValues().apply {
            put(generalKey, serviceNameHeader)
            put(generalValue, "null")
        }

        // Because updateServiceName only updates and never inserts, this seeded row is the one it
        // changes, and getServiceName turns the "null" text back into a Kotlin null.
        db?.insert(generalTableName, null, initData)
    }

    /**
     * insert returns the new rowid, or -1 on failure such as a duplicate uuid primary key, so true
     * means the row was written.
     */
    internal fun addClass(classItem: Class): Boolean {
        val insertValue = ContentValues().apply {
            put(classUuid, classItem.urid)
            put(className, classItem.name)
        }

        val result = this.writableDatabase.insert(classTableName, null, insertValue)

        return result != -1L
    }

    /**
     * Only the name changes, and the uuid is the lookup key. The result is true only when exactly
     * one row matched, so an unknown uuid gives false.
     */
    internal fun updateClass(classItem: Class): Boolean {
        val insertValue = ContentValues().apply {
            put(className, classItem.name)
        }

        val result =
            this.writableDatabase.update(
                classTableName,
                insertValue,
                "$classUuid = ?",
                arrayOf(classItem.urid)
            )

        return result == 1
    }

    /**
     * Deletes dependent scores and students before the class row, all inside one transaction. Any
     * exception skips setTransactionSuccessful, so endTransaction rolls all three deletes back and
     * false is returned. A uuid that matches no rows still returns true.
     */
    internal fun deleteClass(classItem: Class): Boolean {
        this.writableDatabase.beginTransaction()
        try {
            this.writableDatabase.apply {
                delete(scoreTableName, "$scoreClassUuid = ?", arrayOf(classItem.urid))
                delete(studentTableName, "$studentClassUuid = ?", arrayOf(classItem.urid))
                delete(classTableName, "$classUuid = ?", arrayOf(classItem.urid))
                setTransactionSuccessful()
            }
        } catch (ex: Exception) {
            Log.e("DB", "Failed to delete class due to $ex.")
            return false
        } finally {
            this.writableDatabase.endTransaction()
        }

        return true
    }

    /**
     * Builds each Class together with its student count, which costs one extra count query per
     * class row. Returns an empty array when the table is empty, and null only if the database
     * reference is null.
     */
    internal fun getAllClass(): Array<Class>? {
        val cursor =
            this.readableDatabase?.query(classTableName, null, null, null, null, null, null)
                ?: return null
        val classList = arrayListOf<Class>()
        if (cursor.moveToFirst()) {
            val uuidIndex = cursor.getColumnIndex(classUuid)
            val nameIndex = cursor.getColumnIndex(className)
            do {
                val classUuid = cursor.getString(uuidIndex)
                val className = cursor.getString(nameIndex)
                val studentCount = getStudentCount(classUuid)
                classList.add(Class(classUuid, className, studentCount))
            } while (cursor.moveToNext())
        }
        cursor.close()

        return classList.toTypedArray()
    }

    /**
     * Applies adds, then updates, then deletes, all in one transaction. The helpers get the same
     * database object from writableDatabase, so their writes join this transaction. A constraint
     * failure in addStudent's insertOrThrow rolls back the whole batch and returns false, while
     * updates or deletes that match no row do not fail.
     */
    internal fun updateStudents(
        addList: Array<Student>,
        updateList: Array<Student>,
        deleteList: Array<Student>
    ): Boolean {
        this.writableDatabase.beginTransaction()
        try {
            this.writableDatabase.apply {
                for (student in addList) {
                    addStudent(student)
                }

                for (student in updateList) {
                    updateStudent(student)
                }

                for (student in deleteList) {
                    deleteStudent(student)
                }

                setTransactionSuccessful()
            }
        } catch (ex: Exception) {
            Log.e("DB", "Failed to update students due to $ex.")
            return false
        } finally {
            this.writableDatabase.endTransaction()
        }

        return true
    }

    /**
     * Inserts one student row; the image column is set only when bytes exist.
     */
    private fun addStudent(student: Student) {
        val values = ContentValues().apply {
            put(studentUuid, student.urid)
            put(studentClassUuid, student.classUrid)
            put(studentIndex, student.index)
            put(studentName, student.name)
            put(studentId, student.id)
            put(studentGender, student.gender)
        }

        if (student.imageBytes != null) {
            values.put(studentImage, student.imageBytes)
            // insertOrThrow throws on a failure such as a duplicate uuid, so the surrounding batch
            // is rolled back.
            this.writableDatabase.insertOrThrow(studentTableName, null, values)
        } else {
            // Without bytes, the image column is absent from values and stays NULL in the new row.
            this.writableDatabase.insertOrThrow(studentTableName, studentImage, values)
        }
    }

    /**
     * Overwrites index, name, id and gender for the matching uuid. When imageBytes is null, the
     * column is left out of values, so the stored image is kept rather than cleared.
     */
    private fun updateStudent(student: Student) {
        val values = ContentValues().apply {
            put(studentIndex, student.index)
            put(studentName, student.name)
            put(studentId, student.id)
            put(studentGender, student.gender)
        }

        if (student.imageBytes != null) {
            values.put(studentImage, student.imageBytes)
        }

        this.writableDatabase.update(
            studentTableName,
            values,
            "$studentUuid = ?",
            arrayOf(student.urid)
        )
    }

    /**
     * Scores that reference the student are removed first, so no score row is left pointing at a
     * missing student.
     */
    private fun deleteStudent(student: Student) {
        this.writableDatabase.delete(
            scoreTableName,
            "$scoreStudentUuid = ?",
            arrayOf(student.urid)
        )
        this.writableDatabase.delete(
            studentTableName,
            "$studentUuid = ?",
            arrayOf(student.urid)
        )
    }

    /**
     * Orders by the id column, which is text, so the sort compares characters: ids "10" and "9"
     * come back as "10" then "9".
     */
    internal fun getAllStudents(classUuid: String): Array<Student>? {
        val cursor = this.readableDatabase?.query(
            studentTableName, null,
            "$studentClassUuid = ?", arrayOf(classUuid), null, null, studentId
        ) ?: return null

        val stuList = arrayListOf<Student>()
        if (cursor.moveToFirst()) {
            val uuidIndex = cursor.getColumnIndex(studentUuid)
            val nameIndex = cursor.getColumnIndex(studentName)
            val idIndex = cursor.getColumnIndex(studentId)
            val imageIndex = cursor.getColumnIndex(studentImage)
            val classUuidIndex = cursor.getColumnIndex(studentClassUuid)
            val indexIndex = cursor.getColumnIndex(studentIndex)
            val genderIndex = cursor.getColumnIndex(studentGender)

            do {
                val classUuid = cursor.getString(classUuidIndex)
                val stuName = cursor.getString(nameIndex)
                val stuIndex = cursor.getInt(indexIndex)
                val stuUuid = cursor.getString(uuidIndex)
                val stuImage = cursor.getBlob(imageIndex)
                val stuId = cursor.getString(idIndex)
                val stuGender = cursor.getInt(genderIndex)

                val student = Student(stuUuid, stuIndex, stuName, classUuid, stuId, stuGender).also {
                    it.imageBytes = stuImage
                }

                stuList.add(student)
            } while (cursor.moveToNext())
        }
        cursor.close()

        return stuList.toTypedArray()
    }

    /**
     * Counts by fetching every matching row and reading the cursor's count, and closes the cursor
     * before returning.
     */
    private fun getStudentCount(classUuid: String): Int {
        val cursor = this.readableDatabase?.query(
            studentTableName, null,
            "$studentClassUuid = ?", arrayOf(classUuid), null, null, null
        ) ?: return 0

        return cursor.count.also { cursor.close() }
    }

    /**
     * Inserts every score inside one transaction. A failing insertOrThrow aborts the batch, rolls
     * back the scores already added in this call, and returns false.
     */
    internal fun updateScore(scoreList: Array<ScoreData>): Boolean {
        this.writableDatabase.beginTransaction()
        try {
            for (scoreData in scoreList) {
                addScore(scoreData)
            }

            this.writableDatabase.setTransactionSuccessful()
        } catch (ex: Exception) {
            Log.e("DB", "Failed to update score due to $ex.")
            return false
        } finally {
            this.writableDatabase.endTransaction()
        }

        return true
    }

    /**
     * Stores the direction as the text "add" or "minus", so getAllScore can read it back
     * regardless of the score's sign.
     */
    private fun addScore(scoreData: ScoreData) {
        val values = ContentValues().apply {
            put(scoreStudentUuid, scoreData.stuUrid)
            put(scoreClassUuid, scoreData.classUrid)
            put(score, scoreData.score)
            put(scoreTimestamp, scoreData.timestamp)
            put(scoreAction, if (scoreData.isAdd) "add" else "minus")
        }

        this.writableDatabase?.insertOrThrow(scoreTableName, null, values)
    }

    /**
     * Sorted by student uuid so that each student's entries are grouped together; no order is
     * requested within one student.
     */
    internal fun getAllScore(classUuid: String): Array<ScoreData>? {
        val cursor = this.readableDatabase?.query(
            scoreTableName,
            null,
            "$scoreClassUuid = ?",
            arrayOf(classUuid),
            null,
            null,
            scoreStudentUuid
        ) ?: return null

        val scoreList = arrayListOf<ScoreData>()
        if (cursor.moveToFirst()) {
            val stuUuidIndex = cursor.getColumnIndex(scoreStudentUuid)
            val classUuidIndex = cursor.getColumnIndex(scoreClassUuid)
            val scoreIndex = cursor.getColumnIndex(score)
            val timestampIndex = cursor.getColumnIndex(scoreTimestamp)
            val actionIndex = cursor.getColumnIndex(scoreAction)

            do {
                val classUuid = cursor.getString(classUuidIndex)
                val stuUuid = cursor.getString(stuUuidIndex)
                val score = cursor.getInt(scoreIndex)
                val timestamp = cursor.getLong(timestampIndex)
                val action: String? = if (cursor.isNull(actionIndex)) {
                    null
                } else {
                    cursor.getString(actionIndex)
                }

                // Rows without a stored action fall back to the sign of the score
                val isAdd = if (action.isNullOrEmpty()) {
                    score > 0
                } else {
                    action == "add"
                }

                val scoreData = ScoreData(stuUuid, classUuid, score, timestamp, isAdd)
                scoreList.add(scoreData)
            } while (cursor.moveToNext())
        }
        cursor.close()

        return scoreList.toTypedArray()
    }

    /**
     * Reads the single seeded row. An empty value, the "null" placeholder and a missing row all
     * come back as null.
     */
    internal fun getServiceName(): String? {
        val cursor = this.readableDatabase?.query(
            generalTableName,
            null,
            "$generalKey = '$serviceNameHeader'",
            null,
            null,
            null,
            null
        ) ?: return null

        if (cursor.moveToFirst()) {
            val valueIndex = cursor.getColumnIndex(generalValue)
            val value = cursor.getString(valueIndex)
            cursor.close()

            return if (value.isNullOrEmpty() || value == "null") {
                null
            } else {
                value
            }
        }
        cursor.close()

        return null
    }

    /**
     * Returns true whenever update does not throw, whether or not a row matched. It never inserts,
     * so it depends on the row seeded in createGeneralTable.
     */
    internal fun updateServiceName(serviceName: String): Boolean {
        try {
            val values = ContentValues().apply {
                put(generalValue, serviceName)
            }

            this.writableDatabase.update(
                generalTableName,
                values,
                "$generalKey = '$serviceNameHeader'",
                null
            )

            return true
        } catch (ex: Exception) {
            Log.e("DB", "Failed to update service name due to $ex.")
        }

        return false
    }
}
