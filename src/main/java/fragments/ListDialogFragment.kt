/*
 * Hosts one of three list fragments inside a dialog, picked by the name given to newInstance. The
 * setters keep the callback, item list and item class in fields, and onCreateView reads them, so
 * they must be called before the view is created. The list reaches the child as a JSON string from
 * listToJsonString, along with the class name.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import net.obtavel.edustaff.R
import utils.listToJsonString

class ListDialogFragment : DialogFragment() {

    private var callback: DialogInterface? = null
    private var mArray: ArrayList<Any>? = null
    private var mType: Class<*>? = null
    private var mBool: Boolean = true

    companion object {

        /**
         * Kept in the companion, so it is shared by every instance: the most recent newInstance
         * call decides what any instance shows.
         */
        private var fragmentName: String? = null

        fun newInstance(_fragmentName: String): ListDialogFragment {
            this.fragmentName = _fragmentName
            return ListDialogFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        container?.removeAllViews()
        val view = inflater.inflate(R.layout.fragment_main_dialog, container, false)

        // Any name other than these three leaves the dialog with only the inflated layout and no
        // child.
        if (fragmentName == "PhoneCallFragment"){

            val fragment = PhoneCallFragment()
            // The phone list goes under "array_phone" with no class name, while the other two
            // children get "array_data" and "class_name"; a null mArray leaves the child without
            // arguments.
            if(mArray != null){

                val jsonString = mArray?.listToJsonString()
                val bundle = Bundle()
                bundle.putString("array_phone", jsonString)
                fragment.arguments = bundle
            }
            fragment.setCallback(callback)
            // commitAllowingStateLoss lets the replace go through even after the host's state has
            // been saved.
            childFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.mainfragment, fragment, "PhoneCallFragment")
                .commitAllowingStateLoss()
        }
        else if (fragmentName == "SearchListFragment"){

            val fragment = SearchListFragment()
            if (mArray != null){

                val jsonString = mArray?.listToJsonString()
                val bundle = Bundle()
                bundle.putString("array_data", jsonString)
                bundle.putString("class_name", mType?.name)
                fragment.arguments = bundle
            }
            fragment.setCallback(callback)
            // This child is added under the tag "SearchClassFragment", which any lookup by tag
            // must use.
            childFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.mainfragment, fragment, "SearchClassFragment")
                .commitAllowingStateLoss()
        }
        else if (fragmentName == "SelectOptionFragment"){

            val fragment = ListFragment()
            if (mArray != null){

                val jsonString = mArray?.listToJsonString()
                val bundle = Bundle()
                bundle.putString("array_data", jsonString)
                bundle.putString("class_name", mType?.name)
                fragment.arguments = bundle
            }
            fragment.setCallback(callback)
            childFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.mainfragment, fragment, "SelectOptionFragment")
                .commitAllowingStateLoss()
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        if (dialog == null) {
            return
        }
        // For example, a 1080-pixel-wide screen gives a 972-pixel dialog, and the height wraps the
        // content.
        val dialogWidth = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog?.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches the fragment's view from the parent holding it, if a view still exists.
        if (view != null){

            val parent: ViewGroup = view?.parent as ViewGroup
            parent.removeView(view)
        }
    }

    fun setCallback(_callback: DialogInterface){

        this.callback = _callback
    }

    fun setArray(_mArray: ArrayList<Any>){

        this.mArray = _mArray
    }

    fun setClassType(_mtype: Class<*>){

        this.mType = _mtype
    }
}
