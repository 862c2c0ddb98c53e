/*
 * Edits a Student's name, id, gender and picture, and reports the result through a FinishListener
 * set with setOnFinishListener. onViewCreated fills the fields from the student and wires every
 * button. The picture button starts a file chooser through ChooseHelper. The chosen image comes
 * back in onActivityResult, where its Uri is kept in lastUri and shown as a preview. The
 * dropdown's position is kept in selectedGender. On finish, only gender is written into the
 * student. The urid, the typed name and id, and lastUri go to OnFinished for the caller to apply.
 */
package com.obnerio.pick

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.obnerio.pick.model.ScaleAnimationTouchListener
import com.obnerio.pick.model.Student
import com.obnerio.pick.utilities.ChooseHelper
import com.obnerio.pick.utilities.RequestCodeManager
import com.obnerio.pick.utilities.SettingManager

class EditStudentFragment(val student: Student) : Fragment() {
    private var editNameText: EditText? = null
    private var editIdText: EditText? = null
    private var editPictureButton: ImageButton? = null
    private var editPictureView: ImageView?  = null
    private var genderDropdown: Spinner? = null
    /**
     * The gender chosen in the dropdown, written to the student on finish only.
     */
    private var selectedGender = student.gender
    /**
     * Stays null until an image is picked in onActivityResult, so a null Uri in OnFinished means
     * no new picture was chosen.
     */
    private var lastUri: Uri? = null
    /**
     * Stays null until setOnFinishListener is called. Until then, the safe calls make finish and
     * cancel clicks do nothing.
     */
    private var finishListener: FinishListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return if(SettingManager.isPortrait)
            inflater.inflate(R.layout.fragment_edit_student_vertical, container, false)
        else
            inflater.inflate(R.layout.fragment_edit_student, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editNameText = view.findViewById(R.id.editNameText)
        editNameText?.setText(student.name)

        editIdText = view.findViewById(R.id.editIdText)
        editIdText?.setText(student.id)

        editPictureButton = view.findViewById(R.id.editPictureButton)
        editPictureButton?.setOnTouchListener(ScaleAnimationTouchListener())
        editPictureButton?.setOnClickListener {
            // The result is only handled in onActivityResult when the request code is
            // RequestCodeManager.Choose_File and the result is RESULT_OK.
            ChooseHelper.selectFile(requireActivity(), "image/*")
        }

        editPictureView = view.findViewById(R.id.editPictureView)
        // Stored image bytes are decoded into a bitmap for display. A student with no bytes shows
        // the R.drawable.user placeholder instead.
        student.imageBytes?.let {
            Glide.with(this).load(
                BitmapFactory.decodeByteArray(student.imageBytes, 0, student.imageBytes!!.size)
            ).centerInside().into(editPictureView!!)
        } ?: run {
            Glide.with(this).load(R.drawable.user).centerInside().into(editPictureView!!)
        }

        view.findViewById<Button>(R.id.finishEditButton)?.setOnClickListener {
            // Name and id are passed exactly as typed, with no empty check. Only the gender is
            // written to the student object here.
            student.gender = selectedGender
            finishListener?.OnFinished(student.urid, editNameText?.editableText.toString(), editIdText?.editableText.toString(), lastUri)
        }

        view.findViewById<Button>(R.id.cancelEditButton)?.setOnClickListener {
            finishListener?.OnCanceled()
        }

        // Gender dropdown
        genderDropdown = view.findViewById(R.id.genderDropDown)
        // The order of this array defines the gender encoding: position 0 is male, position 1 is
        // female. student.gender and selectedGender hold these positions.
        val genderAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, arrayOf(getString(R.string.male), getString(R.string.female)))
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genderDropdown?.adapter = genderAdapter
        // Uses student.gender directly as an index into the two-entry list above.
        genderDropdown?.setSelection(student.gender)

        genderDropdown?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                // This only changes the pending value. The student is updated when finish is
                // pressed, so cancel discards the choice.
                selectedGender = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // Contact us panel
        initContactUsPanel(view)
    }

    private fun initContactUsPanel(parentView: View) {
        val contactUsPanel = parentView.findViewById<FrameLayout>(R.id.contactUsPanel)

        parentView.findViewById<ImageButton>(R.id.closeContactButton)?.setOnClickListener { contactUsPanel?.visibility = View.GONE }
        parentView.findViewById<Button>(R.id.contactUsButton)?.setOnClickListener { contactUsPanel?.visibility = View.VISIBLE }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and non-OK results are ignored, and any earlier lastUri is kept.
        if(requestCode == RequestCodeManager.Choose_File && resultCode == RESULT_OK) {
            data?.data?.let { imageUri ->
                lastUri = imageUri

                // This is only a preview. The image itself is not stored in the student here; just
                // the Uri is forwarded on finish.
                Glide.with(this).load(imageUri).centerInside().into(editPictureView!!)
            } ?: run {
                // An OK result without a Uri shows a toast and leaves lastUri as it was.
                Toast.makeText(context, R.string.fail_pick_picture, Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun setOnFinishListener(finishListener: FinishListener) {
        this.finishListener = finishListener
    }

    interface FinishListener {
        /**
         * name and id are the raw field text and may be empty. imageUri is null when no picture
         * was picked.
         */
        fun OnFinished(urid: String, name: String, id: String, imageUri: Uri?)
        fun OnCanceled()
    }
}
