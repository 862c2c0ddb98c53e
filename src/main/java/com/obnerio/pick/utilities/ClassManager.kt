package com.obnerio.pick.utilities

import android.content.Context
import android.util.Log
import com.obnerio.pick.model.Class
import com.obnerio.pick.model.ScoreData
import com.obnerio.pick.model.Student
import java.util.UUID

/**
 * 存储所有班级数据的管理器。
 */
internal object ClassManager {
    private val classList = ArrayList<Class>()
    private var isInitialized = false
    private var voteDatabaseHelper: VoteDatabaseHelper? = null
    /**
     * Loads the class list only once per process. The helper is built from the first context
     * passed in, and later contexts are ignored.
     */
    private fun checkInit(context: Context) {
        if (!isInitialized) {
            classList.clear()
            voteDatabaseHelper = VoteDatabaseHelper(context)
            val classArray = voteDatabaseHelper!!.getAllClass()
            if (classArray == null) {
                LogManager.log("Failed to get all classes!", context)
            } else {
                classList.addAll(classArray)
            }
            // This is set even when loading failed, so later calls keep an empty list instead of
            // querying again.
            isInitialized = true
        }
    }

    /**
     * 获取全部班级。
     *
     * @param context 应用上下文。
     * @return 全部班级。
     */
    fun getAllClass(context: Context): Array<Class> {
        checkInit(context)
        // Returns a new array, so callers can reorder it without touching classList. The Class
        // objects inside are still the shared ones.
        return classList.toTypedArray()
    }

    /**
     * 获取唯一识别号对应的班级。
     *
     * @param urid    班级的唯一识别号。
     * @param context 应用上下文。
     * @return 返回唯一识别号对应的班级。
     */
    fun getClass(urid: String, context: Context): Class? {
        checkInit(context)
        for (classItem in classList) {
            if (classItem.urid.equals(urid)) {
                return classItem
            }
        }
        return null
    }

    /**
     * 新增班级，返回新班级的班级类。
     *
     * @param className 班级名称。
     * @param context   应用上下文。
     * @return 新增班级类对象。
     */
    fun newClass(className: String, context: Context): Class? {
        checkInit(context)
        // A new class gets a random UUID as its urid and starts with zero students.
        val classItem = Class(UUID.randomUUID().toString(), className, 0)
        // The database is written first, and the cached list changes only if that write succeeded.
        if (!addClassToDB(classItem)) {
            return null
        }
        classList.add(classItem)
        return classItem
    }

    /* 实际添加班级 */
    private fun addClassToDB(classItem: Class): Boolean {
        return voteDatabaseHelper!!.addClass(classItem)
    }

    /**
     * 更新班级。
     *
     * @param classItem 班级项目。
     * @param context   应用上下文。
     * @return 是否更新成功。
     */
    fun updateClass(classItem: Class, context: Context): Boolean {
        checkInit(context)
        // Only the database is written here. The cached entry reflects the change only if
        // classItem is that same object from classList.
        return updateClassToDB(classItem)
    }

    /* 实际更新班级 */
    private fun updateClassToDB(classItem: Class): Boolean {
        return voteDatabaseHelper!!.updateClass(classItem)
    }

    /**
     * 删除班级。
     *
     * @param classItem 班级项目。
     * @param context   应用上下文。
     * @return 是否删除成功。
     */
    fun deleteClass(classItem: Class, context: Context): Boolean {
        checkInit(context)
        if (!deleteClassToDB(classItem)) {
            return false
        }
        classList.remove(classItem)
        return true
    }

    /* 实际删除班级 */
    private fun deleteClassToDB(classItem: Class): Boolean {
        return voteDatabaseHelper!!.deleteClass(classItem)
    }

    /**
     * 获取班级中的学生。
     *
     * @param classUrid 班级唯一识别号。
     * @param context   应用上下文。
     * @return 班级中的学生。
     */
    fun getStudents(classUrid: String, context: Context): Array<Student> {
        // An unknown urid returns an empty array without querying students.
        val classItem: Class = getClass(classUrid, context) ?: return emptyArray()
        return getStudents(classItem, context)
    }

    /**
     * 获取班级中的学生。
     *
     * @param classItem 班级。
     * @param context   应用上下文。
     * @return 班级中的学生。
     */
    fun getStudents(classItem: Class, context: Context): Array<Student> {
        checkInit(context)
        val students = voteDatabaseHelper!!.getAllStudents(classItem.urid)
        if (students == null) {
            LogManager.log("Failed to get all students from class " + classItem.name, context)
            Log.e(
                "ClassManager",
                "Failed to get all students from class " + classItem.name + "- " + classItem.urid
            )
            // A failed query also returns an empty array, so callers see the same result as for an
            // empty class.
            return emptyArray()
        }
        return students
    }

    /**
     * 保存学生。
     * @param classItem  班级。
     * @param students   班级的全部学生。
     * @param addList    新增的学生。
     * @param updateList 更新的学生。
     * @param deleteList 删除的学生。
     * @param context    上下文。
     * @return 是否更新成功。
     */
    fun saveStudents(
        classItem: Class,
        students: Array<Student>,
        addList: Array<Student>,
        updateList: Array<Student>,
        deleteList: Array<Student>,
        context: Context
    ): Boolean {
        checkInit(context)
        // All three lists go to the helper in one call. If it fails, the cached studentCount is
        // left unchanged.
        if (!voteDatabaseHelper!!.updateStudents(addList, updateList, deleteList)) {
            LogManager.log("Failed to update students!", context)
            Log.e("ClassManager", "Failed to update students!")
            return false
        }
        for (item in classList) {
            if (item.urid == classItem.urid) {
                // The count comes from students, not from the change lists. For example, 30
                // students plus 2 added and 1 deleted means the caller should pass 31.
                item.studentCount = students.size
                break
            }
        }
        return true
    }

    /**
     * 保存整套成绩记录。
     *
     * @param scoreList 包含全部成绩记录的数组。
     * @param context   应用上下文。
     * @return 是否成功保存。
     */
    fun saveScore(scoreList: Array<ScoreData>, context: Context): Boolean {
        checkInit(context)
        if (!voteDatabaseHelper!!.updateScore(scoreList)) {
            LogManager.log("Failed to update score!", context)
            Log.e("ClassManager", "Failed to update scores!")
            return false
        } else {
            return true
        }
    }

    /**
     * 获取特定班级的成绩记录。
     *
     * @param classUrid 班级唯一识别号。
     * @param context   应用上下文。
     * @return 包含该班级所有成绩记录的数组。
     */
    fun getScore(classUrid: String, context: Context): Array<ScoreData> {
        checkInit(context)
        val result = voteDatabaseHelper!!.getAllScore(classUrid)
        if (result == null) {
            LogManager.log("Failed to get score!", context)
            Log.e("ClassManager", "Failed to get scores!")
            return emptyArray()
        } else {
            return result
        }
    }

    /**
     * 获取本组服务姓名。
     *
     * @param context 应用上下文。
     * @return 服务姓名。
     */
    fun getServiceName(context: Context): String? {
        checkInit(context)
        return voteDatabaseHelper!!.getServiceName()
    }

    /**
     * 设置本组服务姓名。
     *
     * @param serviceName 服务姓名。
     * @param context     应用上下文。
     * @return 是否保存成功。
     */
    fun saveServiceName(serviceName: String, context: Context): Boolean {
        checkInit(context)
        return voteDatabaseHelper!!.updateServiceName(serviceName)
    }
}
