/*
 * Edits the roster of one class, found through the "ClassUrid" intent extra, showing each student
 * as a StudentView in a flexbox panel. Changes stay in memory until saved: currentStudentList is
 * the working roster, and the add, update and delete lists record what changed. saveAndExit hands
 * all four lists to ClassManager.saveStudents, and restore reloads the saved roster, dropping
 * pending changes. A picked spreadsheet is merged into the roster by name on a worker thread, and
 * the views are then rebuilt on the main thread. Double-tapping a student opens
 * EditStudentFragment, whose finish listener writes the name, id and a downscaled photo back into
 * that student.
 */
package com.obnerio.pick

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView

import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.model.Class
import com.obnerio.pick.model.Student
import com.obnerio.pick.utilities.ChooseHelper
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.ExcelHelper
import com.obnerio.pick.utilities.FullscreenActivity
import com.obnerio.pick.utilities.LogManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.view.StudentView

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID

class EditCrewActivity : FullscreenActivity() {
    /**
     * Holds one StudentView per roster entry, in index order after resetStudentViews.
     */
    private var studentPanel: FlexboxLayout? = null
    /**
     * One instance of each listener is shared by every StudentView that makeStudentView creates.
     */
    private val studentDeleteListener = StudentDeleteListener()
    private val studentCheckedListener = StudentCheckedListener()
    private val studentDoubleTapListener = StudentDoubleTapListener()

    /**
     * Set in init; later code dereferences it with !!, so it relies on init having found the
     * class.
     */
    private var currentClass: Class? = null
    private var currentStudentList: MutableList<Student> = mutableListOf()
    /**
     * Students created since the last load; the delete and edit paths leave these out of
     * updateStudentList.
     */
    private val addStudentList = mutableListOf<Student>()
    private val updateStudentList = mutableListOf<Student>()
    /**
     * Also used by the imports as scratch: the whole roster is put here, and each matched student
     * is taken back out, so afterwards it holds the students the sheet no longer lists.
     */
    private val deleteStudentList = mutableListOf<Student>()
    private var progressBarPanel: FrameLayout? = null
    /**
     * Tag of the open edit fragment, or null. While it is set, the fragment container's touch
     * listener reports touches as handled.
     */
    private var lastFragment: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The student editor takes its student in its constructor, so it is not restored: a
        // re-created screen reloads the saved crew.
        super.onCreate(null)

        // Choose layout by orientation setting
        if (SettingManager.isPortrait) {
            setContentView(R.layout.activity_edit_crew_vertical)
        } else {
            setContentView(R.layout.activity_edit_crew)
        }

        init()
    }

    /**
     * Merges a spreadsheet read from a file path into the roster on a worker thread, with the same
     * merge as importExcelStream. Row order sets the index, starting at 1.
     */
    private fun importExcel(excelFilePath: String) {
        val t = Thread(object : Runnable {
            override fun run() {
                val result = ExcelHelper.readStudentExcelFile(excelFilePath, this@EditCrewActivity)
                if (!result.hasError) {
                    var index = 1
                    // Every current student starts out as a deletion candidate.
                    deleteStudentList.addAll(currentStudentList)
                    for (newStudent in result.resultArray) {
                        var matchStudent: Student? = null
                        // Matching is by exact name, and the first student with that name wins.
                        // Only students from before this import that no earlier row matched, that
                        // is those still in deleteStudentList, can match.
                        for (student in currentStudentList) {
                            if (student.name == newStudent.name && deleteStudentList.contains(student)) {
                                matchStudent = student
                                break
                            }
                        }

                        if (matchStudent != null) {
                            // The student already exist
                            if (matchStudent.index != index || matchStudent.id != newStudent.id || matchStudent.gender != newStudent.gender) {
                                // The name already matches, so only index, id and gender are
                                // copied from the row. A student whose values are unchanged is not
                                // marked as updated.
                                matchStudent.index = index
                                matchStudent.id = newStudent.id
                                matchStudent.gender = newStudent.gender
                                updateStudentList.add(matchStudent)
                            }
                            deleteStudentList.remove(matchStudent)
                        } else {
                            // A row with no matching student becomes a new student with a random
                            // urid and the row's position as its index.
                            val student = Student(
                                    UUID.randomUUID().toString(),
                                    index,
                                    newStudent.name,
                                    currentClass!!.urid,
                                    newStudent.id,
                                    newStudent.gender
                            )
                            addStudentList.add(student)
                            currentStudentList.add(student)
                        }
                        index++
                    }

                    // Students that no row matched leave the roster but stay in deleteStudentList,
                    // so that saveAndExit deletes them.
                    currentStudentList.removeAll(deleteStudentList)
                    // Views may only be changed on the main thread, so the rebuild is posted
                    // through a main-looper Handler. resetStudentViews also sorts the roster by
                    // the new indices.
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            resetStudentViews()
                            progressBarPanel?.visibility = View.GONE
                        }
                    })
                } else {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            progressBarPanel?.visibility = View.GONE
                            // The !! throws if the failed result has no messageId.
                            Toast.makeText(this@EditCrewActivity, result.messageId!!, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        })
        // The progress panel is shown before the thread starts and hidden in both posted branches.
        progressBarPanel?.visibility = View.VISIBLE
        t.start()
    }

    /**
     * Same merge as importExcel, but read from a stream; onActivityResult calls it for a picked
     * file. Example: with roster A(1), B(2), C(3) and sheet rows B, D, B gets index 1 and is
     * marked updated, D is added with index 2, and A and C are removed and queued for deletion.
     */
    private fun importExcelStream(excelInputStream: InputStream) {
        val t = Thread(object : Runnable {
            override fun run() {
                val result = ExcelHelper.readStudentExcelFile(excelInputStream, this@EditCrewActivity)
                if (!result.hasError) {
                    var index = 1
                    deleteStudentList.addAll(currentStudentList)
                    for (newStudent in result.resultArray) {
                        var matchStudent: Student? = null
                        for (student in currentStudentList) {
                            if (student.name == newStudent.name && deleteStudentList.contains(student)) {
                                matchStudent = student
                                break
                            }
                        }

                        if (matchStudent != null) {
                            // The student already exist
                            if (matchStudent.index != index || matchStudent.id != newStudent.id || matchStudent.gender != newStudent.gender) {
                                matchStudent.index = index
                                matchStudent.id = newStudent.id
                                matchStudent.gender = newStudent.gender
                                updateStudentList.add(matchStudent)
                            }
                            deleteStudentList.remove(matchStudent)
                        } else {
                            val student = Student(
                                    UUID.randomUUID().toString(),
                                    index,
                                    newStudent.name,
                                    currentClass!!.urid,
                                    newStudent.id,
                                    newStudent.gender
                            )
                            addStudentList.add(student)
                            currentStudentList.add(student)
                        }
                        index++
                    }

                    currentStudentList.removeAll(deleteStudentList)
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            resetStudentViews()
                            progressBarPanel?.visibility = View.GONE
                        }
                    })
                } else {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            progressBarPanel?.visibility = View.GONE
                            Toast.makeText(this@EditCrewActivity, result.messageId!!, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        })
        progressBarPanel?.visibility = View.VISIBLE
        t.start()
    }

    private fun init() {
        // Listeners are wired before the class is looked up. If the lookup fails, the activity
        // finishes anyway.
        val fragmentView = findViewById<FragmentContainerView>(R.id.fragmentContainerView)
        fragmentView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // With no edit fragment open, the touch is not consumed and passes on. While one
                // is open, touches on the container are consumed.
                if (lastFragment.isNullOrEmpty()) {
                    return false
                }
                return true
            }
        })

        progressBarPanel = findViewById<FrameLayout>(R.id.progressbarPanel)
        studentPanel = findViewById<FlexboxLayout>(R.id.studentPanel)

        findViewById<Button>(R.id.importCsvButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The chosen file comes back through onActivityResult, which passes its stream to
                // importExcelStream.
                ChooseHelper.selectFile(this@EditCrewActivity)
            }
        })

        findViewById<Button>(R.id.addStudentButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The new index and the number in the default name are size + 1. With 3 students,
                // this gives index 4, a name of the student string followed by "4", id "4" and
                // gender 0. The view is appended to the panel without a full rebuild.
                val index = currentStudentList.size + 1
                val name = getString(R.string.student) + index.toString()
                val student = Student(
                        UUID.randomUUID().toString(),
                        index,
                        name,
                        currentClass!!.urid,
                        index.toString(),
                        0
                )

                addStudentList.add(student)
                currentStudentList.add(student)
                studentPanel?.addView(makeStudentView(student))
            }
        })

        findViewById<Button>(R.id.saveClassButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveAndExit()
            }
        })

        findViewById<Button>(R.id.restoreClassButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Reloads the saved roster and drops every pending add, update and delete.
                resetStudents()
            }
        })

        val extras = intent.extras
        var classUrid: String? = null
        if (extras != null) {
            classUrid = extras.getString("ClassUrid")
        }
        // A missing extra and an unknown class both end the screen with the same toast.
        if (classUrid == null) {
            Toast.makeText(this, R.string.fail_edit_crew, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        currentClass = ClassManager.getClass(classUrid, this)
        if (currentClass == null) {
            Toast.makeText(this, R.string.fail_edit_crew, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // resetStudents runs only after currentClass is known, because it dereferences it with !!.
        initContactUsPanel()
        resetStudents()
    }

    private fun initContactUsPanel() {
        val contactUsPanel = findViewById<FrameLayout>(R.id.contactUsPanel)
        val closeContactButton = findViewById<ImageButton>(R.id.closeContactButton)
        closeContactButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // close contact panel
                contactUsPanel?.visibility = View.GONE
            }
        })

        findViewById<Button>(R.id.contactUsButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Open contact panel
                contactUsPanel?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * On failure the pending lists are kept, so the user can try saving again. Only on success are
     * the views disposed and the lists cleared.
     */
    private fun saveAndExit() {
        if (!ClassManager.saveStudents(
                    currentClass!!,
                    currentStudentList.toTypedArray(),
                    addStudentList.toTypedArray(),
                    updateStudentList.toTypedArray(),
                    deleteStudentList.toTypedArray(),
                    this)
        ) {
            Toast.makeText(this, R.string.fail_save_crew, Toast.LENGTH_SHORT).show()
            return
        }

        // All is good and exit
        release()
        finish()
    }

    /**
     * Disposes each StudentView before removing it, then clears all four lists, so every unsaved
     * change is lost.
     */
    private fun release() {
        // Clear students
        if (studentPanel != null) {
            for (i in 0 until studentPanel!!.childCount) {
                val studentView = studentPanel!!.getChildAt(i)
                if (studentView is StudentView) {
                    studentView.dispose()
                }
            }
        }

        studentPanel?.removeAllViews()
        currentStudentList.clear()
        addStudentList.clear()
        updateStudentList.clear()
        deleteStudentList.clear()
    }

    /**
     * The roster is replaced with a fresh list from ClassManager after release has emptied the old
     * one.
     */
    private fun resetStudents() {
        release()

        currentStudentList =
                ClassManager.getStudents(currentClass!!, this).toMutableList()
        resetStudentViews()
    }

    /**
     * Rebuilds every view from currentStudentList. sortBy is stable, so students with equal
     * indices keep their list order.
     */
    fun resetStudentViews() {
        if (studentPanel != null) {
            studentPanel!!.removeAllViews()
        }

        // Sort student by index
        currentStudentList.sortBy { it ->
            it.index
        }

        for (student in currentStudentList) {
            studentPanel?.addView(makeStudentView(student))
        }
    }

    private fun makeStudentView(student: Student): StudentView {
        // Each view gets the shared delete, check and double-tap listeners.
        val studentView = StudentView(this, student)
        // set deleteListener
        studentView.setOnDeleteListener(studentDeleteListener)

        // set checkListener
        studentView.setOnCheckedListener(studentCheckedListener)

        // set double tapped listener
        studentView.setOnDoubleTapListener(studentDoubleTapListener)
        return studentView
    }

    /**
     * Re-initialises the view bound to this exact student object, after its fields have changed.
     */
    private fun initStudentView(student: Student) {
        if (studentPanel != null) {
            for (i in 0 until studentPanel!!.childCount) {
                val studentView = studentPanel!!.getChildAt(i)
                if (studentView is StudentView && studentView.student == student) {
                    studentView.init()
                }
            }
        }
    }

    /**
     * The fragment is removed synchronously, and lastFragment is cleared only if the fragment was
     * found. The back stack is popped in either case.
     */
    private fun closeFragment() {
        if (lastFragment != null) {
            val lastFragmentView = getFragment(lastFragment!!)
            if (lastFragmentView != null) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.remove(lastFragmentView)
                lastFragment = null
                fragmentTransaction.commitNow()
            }
        }
        supportFragmentManager.popBackStackImmediate()
    }

    private fun getFragment(tag: String): Fragment? {
        return supportFragmentManager.findFragmentByTag(tag)
    }

    /**
     * When an edit fragment is open, the result is taken to be for it and is forwarded. Otherwise
     * it is treated as a spreadsheet pick. An exception during the fragment lookup is logged, and
     * the result then falls through to the import path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            val lastFragmentView: Fragment? = getFragment(EditStudentFragment::class.java.name)
            if (lastFragmentView is EditStudentFragment) {
                lastFragmentView.onActivityResult(requestCode, resultCode, data)
                return
            }
        } catch (ex: Exception) {
            Log.e("EditCrew", "Failed to get fragment due to " + ex)
            LogManager.log("[EditCrew]Failed to get fragment due to " + ex.toString(), this)
        }
        // Returns null when the result gives no readable stream, and then nothing is imported.
        val excelInputStream = ChooseHelper.parseResultInputStream(this, requestCode, resultCode, data)
        if (excelInputStream != null) {
            importExcelStream(excelInputStream)
        }
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1. The stream is
     * not closed here.
     */
    private fun getBytes(inputStream: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        while (inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

    /**
     * Keeps at most one student checked by unchecking every other checked view.
     */
    private inner class StudentCheckedListener : StudentView.CheckListener {
        override fun onChecked(student: StudentView) {
            if (studentPanel == null) {
                return
            }
            for (i in 0 until studentPanel!!.childCount) {
                val studentView = studentPanel!!.getChildAt(i)
                if (studentView is StudentView && studentView != student && studentView.isChecked) {
                    studentView.uncheck()
                }
            }
        }
    }

    /**
     * Removes the student and closes the gap in the indices. Example: with indices 1 to 4,
     * deleting 2 turns 3 into 2 and 4 into 3. Those two are marked updated unless they are new,
     * and their views are refreshed.
     */
    private inner class StudentDeleteListener : StudentView.DeleteListener {
        override fun onDeleteRequested(student: StudentView) {
            // Remove student from list
            currentStudentList.remove(student.student)
            studentPanel?.removeView(student)

            val target = student.student!!
            // add user to delete list
            deleteStudentList.add(target)

            // removed from add or update list if available
            if (addStudentList.contains(target)) {
                // A new student that is deleted before a save stays in deleteStudentList even
                // though it was never stored.
                addStudentList.remove(target)
            }
            if (updateStudentList.contains(target)) {
                updateStudentList.remove(target)
            }

            // Minus 1 of index for student after this student
            for (toEdit in currentStudentList) {
                // student.student still holds the deleted student's old index, because it was
                // removed only from the list.
                if (toEdit.index > student.student!!.index) {
                    toEdit.index -= 1
                    if (!addStudentList.contains(toEdit)) {
                        updateStudentList.add(toEdit)
                    }
                    initStudentView(toEdit)
                }
            }
            // The view is disposed only after renumbering, since the loop reads its student.
            student.dispose()
        }
    }

    private inner class StudentDoubleTapListener : StudentView.DoubleTapListener {
        override fun onDoubleTapped(student: StudentView) {
            // Show edit fragment for student
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            // The fragment replaces whatever is in the container. Its tag is its class name, which
            // is the tag that onActivityResult and closeFragment look up. commit runs
            // asynchronously.
            val editStudentFragment = EditStudentFragment(student.student!!)
            editStudentFragment.setOnFinishListener(EditFinishListener())
            lastFragment = editStudentFragment.javaClass.name
            fragmentTransaction.setReorderingAllowed(true)
            fragmentTransaction.replace(R.id.fragmentContainerView, editStudentFragment, lastFragment)
            fragmentTransaction.commit()
        }
    }

    private inner class EditFinishListener : EditStudentFragment.FinishListener {
        override fun OnCanceled() {
            // Close Fragment
            closeFragment()
        }

        /**
         * The fragment is closed before the student is looked up by urid. If no student matches,
         * the edit is dropped after logging.
         */
        override fun OnFinished(urid: String, name: String, id: String, image: Uri?) {
            // Close Fragment
            closeFragment()

            var editStudent: Student? = null
            for (student in currentStudentList) {
                if (student.urid == urid) {
                    editStudent = student
                    break
                }
            }
            if (editStudent == null) {
                Log.e("EditCrew", "Failed to edit student " + name + ".")
                return
            }
            editStudent.name = name
            editStudent.id = id

            // Add image
            try {
                if (image != null) {
                    val stream = contentResolver.openInputStream(image)
                    if (stream != null) {
                        val originImage = BitmapFactory.decodeStream(stream)
                        stream.close()
                        var compressedImage: Bitmap
                        if (originImage.width > originImage.height) {
                            // Scales the image so that its longer side is 500 px, keeping the
                            // aspect ratio. Example: 2000x1000 becomes 500x250, 1000x2000 becomes
                            // 250x500, and a square image takes the else branch and becomes
                            // 500x500.
                            val  newHeight = (originImage.height * (500F/originImage.width)).toInt()
                            compressedImage = Bitmap.createScaledBitmap(originImage, 500, newHeight, true)
                        } else {
                            val newWidth = (originImage.width * (500F/originImage.height)).toInt()
                            compressedImage = Bitmap.createScaledBitmap(originImage, newWidth, 500, true)
                        }
                        val outStream = ByteArrayOutputStream()
                        // Stored as JPEG bytes at quality 90.
                        compressedImage.compress(Bitmap.CompressFormat.JPEG, 90, outStream)
                        editStudent.imageBytes = outStream.toByteArray()
                    } else {
                        // A Uri that opens no stream clears the photo. A null Uri leaves the
                        // existing photo as it is.
                        editStudent.imageBytes = null
                    }
                }

            } catch (ex: Exception) {
                // If loading the image fails, the new name and id stay applied and only the photo
                // is skipped.
                LogManager.log("Failed to add image to student " + editStudent.name + " due to " + ex.toString(), this@EditCrewActivity)
                Log.e("EditCrew", "Failed to add image to student " + editStudent.name + " due to " + ex.toString())
                Toast.makeText(this@EditCrewActivity, R.string.fail_save_picture, Toast.LENGTH_SHORT).show()
            }

            // Update studentView
            if (studentPanel != null) {
                for (i in 0 until studentPanel!!.childCount) {
                    val studentView = studentPanel!!.getChildAt(i)
                    if (studentView is StudentView && studentView.student == editStudent) {
                        // init(true) redraws only the view bound to the edited student.
                        studentView.init(true)
                    }
                }
            }

            // Add to update list
            if (!addStudentList.contains(editStudent)) {
                // A new student is left out of updateStudentList, as in the delete path.
                updateStudentList.add(editStudent)
            }
        }
    }
}
