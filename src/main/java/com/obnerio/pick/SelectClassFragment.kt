/*
 * Shows the saved classes as ClassView tiles in a flexbox panel and lets the user add, select,
 * edit and delete them, passing a double-tapped class to the FinishListener given to the
 * constructor. Every tile shares the same three inner listener objects, and selection is kept to
 * one tile by unselecting the others. Editing opens EditClassItemFragment in the child container,
 * and its tag is kept in lastFragment so closeFragment can remove it. Deleting takes two steps: a
 * request stores the tile in deletingClassView and shows a confirm panel, and confirm or cancel
 * then clears it. Views are looked up in onViewCreated, so the view fields stay null until then.
 */
package com.obnerio.pick

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.get
import androidx.fragment.app.Fragment
import com.google.android.flexbox.FlexboxLayout
import com.obnerio.pick.model.Class
import com.obnerio.pick.utilities.ClassManager
import com.obnerio.pick.utilities.LogManager
import com.obnerio.pick.utilities.SettingManager
import com.obnerio.pick.view.ClassView

class SelectClassFragment(
        private val finishListener: FinishListener,
) : Fragment() {
    interface FinishListener {
        fun OnFinished(classItem: Class)
    }

    private var classPanel: FlexboxLayout? = null
    private var editClassButton: Button? = null
    private var confirmDeletePanel: ViewGroup? = null
    private var deletingClassView: ClassView? = null
    private var deletingClassTextView: TextView? = null
    /**
     * Tag of the open edit fragment, which is its class name; closeFragment uses it to find and
     * remove that fragment.
     */
    private var lastFragment: String? = null

    private val classDeleteListener = ClassDeleteListener()
    private val classSelectListener = ClassSelectListener()
    private val classDoubleTapListener = ClassDoubleTapListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // Creates the UI associated with this fragment by inflating the inflater.
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return if (SettingManager.isPortrait)
            // The layout is chosen from SettingManager.isPortrait each time the view is created;
            // both layouts must contain the ids looked up in onViewCreated.
            inflater.inflate(R.layout.fragment_select_class_vertical, container, false)
        else
            inflater.inflate(R.layout.fragment_select_class, container, false)

    }

    // After the layout is inflated, wire up the buttons and panels and load the saved classes.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        classPanel = view.findViewById(R.id.classPanel)

        view.findViewById<Button>(R.id.addClassButton)?.setOnClickListener {
            // The suffix comes from the current tile count, not from existing names: with 3 tiles
            // the new class is named with suffix 4.
            val idx = classPanel!!.childCount + 1
            val className = getString(R.string.className) + idx.toString()
            val classItem = ClassManager.newClass(className, requireContext())
            // If newClass returns null, no tile is added.
            classItem?.let {
                classPanel?.addView(makeClassView(it))
            }
        }

        editClassButton = view.findViewById<Button>(R.id.editClassButton)?.also { editClass ->
            editClass.setOnClickListener {
                // Scans every tile and keeps the last selected one it finds; ClassSelectListener
                // makes sure at most one tile is selected.
                var selectedClass: Class? = null
                classPanel?.let {
                    for (i in 0 until it.childCount) {
                        it.getChildAt(i).let { child ->
                            if (child is ClassView && child.isSelect) {
                                selectedClass = child.classItem!!
                            }
                        }
                    }
                }
                // With no selected tile, the button does nothing.
                if (selectedClass == null) {
                    return@setOnClickListener
                }
                fragmentManager?.let { fm ->
                    val transaction = fm.beginTransaction()
                    EditClassItemFragment(selectedClass!!, EditFinishListener()).let {
                        // The tag is stored before commit so EditFinishListener can later close
                        // exactly this fragment.
                        lastFragment = it.javaClass.name
                        transaction.setReorderingAllowed(true)
                        transaction.replace(R.id.childFragmentContainerView, it, lastFragment)
                        transaction.commit()
                    }
                }
            }
        }
        confirmDeletePanel = view.findViewById(R.id.confirmDeletePanel)
        // A delete happens only if a request is pending; the pending tile is then cleared so a
        // second confirm does nothing.
        view.findViewById<Button>(R.id.confirmDeleteButton)?.setOnClickListener {
            deletingClassView?.let { deleteClass(it) }
            deletingClassView = null
            confirmDeletePanel?.visibility = View.GONE
        }
        view.findViewById<Button>(R.id.cancelDeleteButton)?.setOnClickListener {
            deletingClassView = null
            confirmDeletePanel?.visibility = View.GONE
        }
        deletingClassTextView = view.findViewById<TextView>(R.id.deletingClassNameText)

        initContactUsPanel(view)
        initAllClasses()
    }

    private inner class ClassDeleteListener : ClassView.DeleteListener {
        override fun onDeleteRequested(classView: ClassView) {
            // The tile's name is shown in the confirm panel so the user sees which class will be
            // removed.
            deletingClassView = classView
            deletingClassTextView?.text = classView.classItem!!.name
            confirmDeletePanel?.visibility = View.VISIBLE
        }
    }

    private inner class ClassSelectListener : ClassView.SelectListener {
        override fun onSelected(classView: ClassView) {
            classPanel?.let {
                for (i in 0 until it.childCount) {
                    val v = it.getChildAt(i)
                    v?.let { child ->
                        if (child is ClassView && child != classView && child.isSelect) {
                            child.unSelect()
                        }
                    }
                }
            }
            editClassButton?.visibility = View.VISIBLE
        }
    }

    private inner class ClassDoubleTapListener : ClassView.DoubleTapListener {
        override fun onDoubleTapped(classView: ClassView) {
            // A double tap hands the class straight to the outer listener and does not change
            // which tile is selected.
            finishListener.OnFinished(classView.classItem!!)
        }
    }

    private inner class EditFinishListener : EditClassItemFragment.FinishListener {
        override fun OnFinished(classItem: Class) {
            // The editor is closed before saving, so it closes whether or not the database update
            // succeeds.
            closeFragment()
            try {
                if (!ClassManager.updateClass(classItem, requireContext())) {
                    LogManager.log("Failed to edit class to DB.", requireContext())
                } else {
                    classPanel?.let {
                        for (i in 0 until it.childCount) {
                            val v: View? = it.getChildAt(i)
                            v?.let { child ->
                                if (child is ClassView && child.classItem == classItem) {
                                    child.update()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception here, including requireContext failing after the fragment is
                // detached, is logged and not rethrown.
                Log.e("EditFinish", "Failed to update class due to " + e)
            }
        }

        override fun OnCanceled() {
            closeFragment()
        }
    }

    /**
     * Only toggles the contact panel's visibility; no fragment state is touched.
     */
    private fun initContactUsPanel(v: View) {
        val panel: FrameLayout? = v.findViewById(R.id.contactUsPanel)
        v.findViewById<ImageButton>(R.id.closeContactButton)?.setOnClickListener {
            panel?.visibility = View.GONE
        }
        v.findViewById<Button>(R.id.contactUsButton)?.setOnClickListener {
            panel?.visibility = View.VISIBLE
        }
    }

    private fun initAllClasses() {
        // Tiles are added in the order ClassManager returns them, once for each view creation.
        for (item in ClassManager.getAllClass(requireContext())) {
            classPanel?.addView(makeClassView(item))
        }
    }

    private fun makeClassView(classItem: Class): ClassView {
        return ClassView(requireContext(), classItem,
                classSelectListener, classDoubleTapListener, classDeleteListener)
    }

    private fun deleteClass(classView: ClassView) {
        val classItem = classView.classItem!!
        // The database delete comes first; if it fails the tile stays in the panel and a toast is
        // shown.
        if (!ClassManager.deleteClass(classItem, requireContext())) {
            LogManager.log("Failed to delete class to DB", requireContext())
            Toast.makeText(requireContext(), R.string.fail_delete_class, Toast.LENGTH_SHORT).show()
            return
        }
        classPanel?.removeView(classView)
        // After a removal the last remaining tile is selected: with tiles A, B, C, deleting B
        // selects C. If none remain, the edit button is hidden.
        if (classPanel?.childCount?:0 > 0) {
            (classPanel!!.get(classPanel!!.childCount-1) as ClassView).select()
        }
        else {
            editClassButton?.visibility = View.GONE
        }
    }

    private fun closeFragment() {
        // The tracked fragment is removed synchronously with commitNow and its tag cleared; the
        // back stack is then popped in every case, even when no tag is stored.
        lastFragment?.let { tag ->
            val f: Fragment? = fragmentManager?.findFragmentByTag(tag)
            f?.let {
                fragmentManager?.beginTransaction()?.let { trans ->
                    trans.remove(it)
                    lastFragment = null
                    trans.commitNow()
                }
            }
        }
        fragmentManager?.popBackStackImmediate()
    }
}
