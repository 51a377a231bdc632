/*
 * Shows a searchable list of Directory entries fetched from a service, and opens a detail screen
 * for a tapped entry. onCreate sets up the toolbar, the RecyclerView and its DirectoryAdapter,
 * then calls listDirectories. That method requests entries through ServiceClient.getDirectories
 * and, on success, appends them to listOfDirectory and hands that list to the adapter. The options
 * menu wires a SearchView whose text goes to the adapter's filter, so filtering acts on whatever
 * the adapter holds at that moment. Server errors and failed requests can both end in a connection
 * error dialog whose Try again calls listDirectories again.
 */
package net.obtavel.edustaff

import adapter.DirectoryAdapter
import android.app.SearchManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import connection.ResponseCallback
import connection.Responses.ResponseDirectories
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.SimpleDividerItemDecorationRecyclerView
import helper.AlertsHelper
import kotlinx.android.synthetic.main.activity_directory.*
import models.Directory
import utils.getData
import utils.handleServerErrors

/**
 * The adapter must exist before listDirectories runs, because every step of the load goes through
 * mAdapter with safe calls and silently does nothing while it is null.
 */
class DirectoryActivity : AppCompatActivity() {

    /**
     * Created once in onCreate. It is nullable only because it is assigned after the activity is
     * constructed.
     */
    var mAdapter: DirectoryAdapter? = null
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the options menu has been created.
     */
    private var searchView: SearchView? = null
    /**
     * Accumulates entries across loads, and this same list object is passed to the adapter on
     * every setList call here. A new activity instance, for example after a rotation, starts with
     * an empty list and loads again from onCreate.
     */
    var listOfDirectory: MutableList<Directory?> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_directory)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.menu_directory)

        // The nullable cast yields null when nothing is stored, which leaves the toolbar without a
        // subtitle. A stored value of another type would throw ClassCastException.
        val selectedSchoolBranchName = getData(this, "data_selected_school_branch_name") as String?
        supportActionBar?.subtitle = selectedSchoolBranchName

        // The up arrow closes this screen instead of navigating to a declared parent activity.
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val layoutManager = LinearLayoutManager(this)
        rvDirectory?.layoutManager = layoutManager
        // Tells the RecyclerView that content changes never change its own size, so it can skip
        // re-measuring itself on updates.
        rvDirectory.setHasFixedSize(true)

        // Set adapter to recycler view
        mAdapter = DirectoryAdapter(this)
        rvDirectory.adapter = mAdapter
        rvDirectory.addItemDecoration(SimpleDividerItemDecorationRecyclerView(this, resources, R.drawable.divider_line))
        // The callback receives the tapped Directory, which is serialized with toJSON and passed
        // under the key directory_object. DirectoryDetailsActivity has to read the extra with that
        // same key.
        mAdapter?.setOnActionListener {
            val intent = Intent(this, DirectoryDetailsActivity::class.java)
            intent.putExtra("directory_object", it.toJSON())
            startActivity(intent)
            // Must come right after startActivity so the fade pair applies to that transition.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // Starts the first load. The menu and search view may not exist yet, and nothing in the
        // load depends on them.
        listDirectories()

    }

    @Suppress("unused")
    private fun addDummyContent() {
        val s = "[" +
                "{ \"id\": \"7013000009\", \"schoolBranchId\": \"91007013\", \"firstName\": \"john\", \"lastName\": \"Doe\", \"email\": \"john.doe@mail.example\", \"type\": \"teacher\", \"classes\": [ \"الثالث الثانوي إقتصاد و إجتماع أ\", \"الثانوي الثاني علوم أ أ\" ], \"subjects\": [ \"الرياضيات\" ] }, " +
                "{ \"id\": \"7013000010\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Adam \", \"lastName\": \"Ashford\", \"email\": \"adam.ashford@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000012\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Bella\", \"lastName\": \"Carver\", \"email\": \"bella.carver@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000013\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Clara\", \"lastName\": \"Dalton\", \"email\": \"clara.dalton@school.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000014\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Diana\", \"lastName\": \"Ellery\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000016\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Ethan \", \"lastName\": \"Fairbank\", \"email\": \"ethan.fairbank@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000017\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Ethan \", \"lastName\": \"Garrison\", \"email\": \"ethan.garrison@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000020\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Fiona\", \"lastName\": \"Hollis\", \"email\": \"fiona.hollis@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000021\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Grace \", \"lastName\": \"Ingram\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000022\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Grace \", \"lastName\": \"Ellery\", \"email\": \"grace.ellery@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000026\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Hanna\", \"lastName\": \"Jarvis\", \"email\": \"hanna.jarvis@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000028\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Iris\", \"lastName\": \"Ellery\", \"email\": \"iris.ellery@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000031\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Jack\", \"lastName\": \"Kendall\", \"email\": \"jack.kendall@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000032\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Kira\", \"lastName\": \"Lowell\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000033\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Liam\", \"lastName\": \"Jarvis\", \"email\": \"liam.jarvis@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000036\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Maya\", \"lastName\": \"Merritt\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000048\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Nora\", \"lastName\": \"Norwood\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000049\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Adam \", \"lastName\": \"Barlow\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000051\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Adam\", \"lastName\": \"Orwell\", \"email\": \"adam.orwell@school.example\", \"type\": \"staff\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000054\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Oscar\", \"lastName\": \"Ellery\", \"email\": \"\", \"type\": \"staff\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000063\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Paula\", \"lastName\": \"Prescott\", \"email\": \"paula.prescott@mail.example\", \"type\": \"staff\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000065\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Quinn\", \"lastName\": \"Quimby\", \"email\": \"quinn.quimby@school.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000066\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Rosa\", \"lastName\": \"Radcliffe\", \"email\": \"rosa.radcliffe@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000067\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Sofia\", \"lastName\": \"Sheldon\", \"email\": \"sofia.sheldon@school.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000070\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Tomas\", \"lastName\": \"Thornton\", \"email\": \"tomas.thornton@mail.example\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000071\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Victor\", \"lastName\": \"Underwood\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000074\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Victor\", \"lastName\": \"Vance\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000075\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Wendy\", \"lastName\": \"Whitley\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000076\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Victor\", \"lastName\": \"Yardley\", \"email\": \"\", \"type\": \"staff\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000077\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Xenia\", \"lastName\": \"Zeller\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000078\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Yara\", \"lastName\": \"Ainsley\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000079\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Zoe\", \"lastName\": \"Bramley\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000080\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Alma \", \"lastName\": \"Colby\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000081\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Bruno \", \"lastName\": \"Denton\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000082\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Celia\", \"lastName\": \"Everly\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000083\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Dario\", \"lastName\": \"Fenwick\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] }, " +
                "{ \"id\": \"7013000084\", \"schoolBranchId\": \"91007013\", \"firstName\": \"Elena\", \"lastName\": \"Gilmore\", \"email\": \"\", \"type\": \"teacher\", \"classes\": [], \"subjects\": [] } " +
                "]"

        // Transform string to array of directories
        val listOfTestDirectories = Gson().fromJson(s, Array<Directory>::class.java).asList()
        mAdapter?.setList(ArrayList(listOfTestDirectories))

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_search, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The non-null cast throws if the inflated menu has no action_search item or that item has
        // no action view, so the menu resource and this id must stay in step.
        searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        // Binds the view to this activity's searchable configuration, which the SearchManager
        // looks up by componentName.
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Lifts the default width cap so the expanded field can use the whole toolbar width.
        searchView?.maxWidth = Integer.MAX_VALUE
        // Both callbacks send the text to the adapter's filter, so results update while typing and
        // again on submit. Returning false leaves SearchView to do its default handling as well.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                mAdapter?.filter?.filter(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                mAdapter?.filter?.filter(newText)
                return false
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Starts or repeats a load, and it is also called from both dialogs' Try again actions. Before
     * the request it gives the adapter listOfDirectory with the flag true. Later the success path
     * removes a null from both the list and the adapter, and both error paths call
     * removeNullableObject.
     */
    fun listDirectories() {
        mAdapter?.setList(listOfDirectory, true)
        // An empty ContentValues means this call adds no request values of its own.
        val data = ContentValues()
        ServiceClient.getDirectories(data, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                // Type arguments are erased at runtime, so this cast checks only for
                // ResponseServer. Any other result type throws ClassCastException here.
                val responseServer = result as ResponseServer<ResponseDirectories>
                // handleServerErrors returns a pair: whether to stop here, and whether that stop
                // should offer the retry dialog. For example, (true, false) removes the adapter's
                // null entry and returns with no dialog and no change to the list or empty view.
                val (shouldReturn, showRetryDialog) = handleServerErrors(this@DirectoryActivity, responseServer)
                if (shouldReturn) {
                    mAdapter?.removeNullableObject()
                    if (showRetryDialog) {
                        // Here Cancel does nothing and keeps the screen open, unlike onFailure where
                        // Cancel closes it. Try again re-runs the whole load, including the
                        // setList(listOfDirectory, true) step.
                        AlertsHelper.dialogConnectionError(this@DirectoryActivity,
                                onCancelClicked = {

                                },
                                onTryAgainClicked = {
                                    listDirectories()
                                })
                    }
                    // Returning here skips addAll, so a rejected response leaves listOfDirectory
                    // exactly as it was.
                    return
                }

                // We reach this point when shouldReturn == false
                // We are sure that result is a ResponseServer
                listOfDirectory.remove(null)
                // The activity list and the adapter both drop their null entry before real data is
                // added. remove(null) removes only the first null, and a list without one is
                // unchanged.
                mAdapter?.removeNullableObject()
                // addAll appends to whatever listOfDirectory already holds. It does not replace
                // the contents. A missing list adds nothing.
                listOfDirectory.addAll(responseServer.data?.directories.orEmpty())
                // The adapter gets the list only after addAll, so it sees the merged contents.
                mAdapter?.setList(listOfDirectory)

                // Chooses between the empty placeholder and the list. For example, a first load
                // whose response has no directories leaves size 0, so linearlayoutEmpty shows and
                // rvDirectory is hidden. If items remain from an earlier load, the list stays
                // visible.
                if (listOfDirectory.size == 0) {
                    linearlayoutEmpty.visibility = View.VISIBLE
                    rvDirectory.visibility = View.GONE
                } else {
                    linearlayoutEmpty.visibility = View.GONE
                    rvDirectory.visibility = View.VISIBLE
                }
            }

            // Nothing was loaded in this case, so the adapter's null entry is removed. Cancel finishes
            // the activity, and Try again calls listDirectories again from the start.
            override fun onFailure(result: Any?) {
                // The visibility of the empty view and the list is left as it was before this
                // request.
                mAdapter?.removeNullableObject()

                AlertsHelper.dialogConnectionError(this@DirectoryActivity,
                        onCancelClicked = {
                            finish()
                        },
                        onTryAgainClicked = {
                            listDirectories()
                        })
            }
        })
    }
}
