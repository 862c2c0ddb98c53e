/*
 * Lets the user rename a class item and reports the outcome through a FinishListener.
 * SettingManager.isPortrait decides which of two layouts is inflated. The name field starts with
 * the item's current name. Finish writes the typed name into the passed Class object and hands
 * that same object to OnFinished. Cancel calls OnCanceled and leaves the object untouched. A
 * contact-us panel is shown and hidden by two buttons.
 */
package com.obnerio.pick

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.obnerio.pick.model.Class
import com.obnerio.pick.utilities.SettingManager

class EditClassItemFragment(val classItem: Class, private val finishListener: FinishListener) : Fragment() {
    private var editNameText: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return if(SettingManager.isPortrait) {
            // The layout is picked from SettingManager.isPortrait, not from resource qualifiers.
            inflater.inflate(R.layout.fragment_edit_class_item_vertical, container, false)
        } else {
            inflater.inflate(R.layout.fragment_edit_class_item, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editNameText = view.findViewById(R.id.editNameText)
        editNameText?.setText(classItem.name)

        view.findViewById<Button>(R.id.finishEditButton)?.setOnClickListener {
            val newName = editNameText?.editableText.toString()
            // Empty text keeps the old name. For example, clearing the field and pressing finish
            // still calls OnFinished, with the name unchanged.
            if(newName.isNotEmpty())
                classItem.name = newName

            // The listener receives the same instance given to the constructor, already changed in
            // place, not a copy.
            finishListener.OnFinished(classItem)
        }

        view.findViewById<Button>(R.id.cancelEditButton)?.setOnClickListener {
            finishListener.OnCanceled()
        }

        // Contact us panel
        initContactUsPanel(view)
    }

    private fun initContactUsPanel(parentView: View) {
        val contactUsPanel = parentView.findViewById<FrameLayout>(R.id.contactUsPanel)

        // The panel is only toggled between GONE and VISIBLE. If any of these views is missing
        // from the inflated layout, the safe calls make the buttons do nothing.
        parentView.findViewById<ImageButton>(R.id.closeContactButton)?.setOnClickListener { contactUsPanel?.visibility = View.GONE }
        parentView.findViewById<Button>(R.id.contactUsButton)?.setOnClickListener { contactUsPanel?.visibility = View.VISIBLE }
    }

    interface FinishListener {
        fun OnFinished(classItem: Class)
        fun OnCanceled()
    }
}
