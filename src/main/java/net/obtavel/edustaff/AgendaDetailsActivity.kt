/*
 * Shows the details of one agenda event, which arrives as a JSON string in the "event_object"
 * intent extra. onCreate applies the saved language before inflating the layout and sets up the
 * toolbar with the selected school branch name as its subtitle. It then decodes the event with
 * Gson into eventObj, and only after that calls updateUI, which reads eventObj to fill the views.
 * updateUI picks one color from the event type and applies it to the class, type and separator
 * texts and to the attachment button, which opens WebViewActivity with the attachment link.
 */
package net.obtavel.edustaff

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_agenda_details.*
import models.Event
import utils.changeBackgroundTintColor
import utils.changeLanglayout
import utils.changeTextColor
import utils.getData

class AgendaDetailsActivity : AppCompatActivity() {
    /**
     * Stays null when the intent has no "event_object" extra; every read of it in updateUI goes
     * through a safe call.
     */
    private var eventObj: Event? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Check saved app language
        changeLanglayout(this)
        setContentView(R.layout.activity_agenda_details)
        //Tool Bar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.menu_agenda)
        val schoolBranchName = getData(this, "data_selected_school_branch_name") as String?
        supportActionBar?.subtitle = schoolBranchName
        // The up arrow simply finishes this screen, returning to whatever activity started it.
        toolbar.setNavigationOnClickListener {
            finish()
        }

        if (intent.hasExtra("event_object")) {
            eventObj =  Gson().fromJson(intent.getStringExtra("event_object"), Event::class.java)
        }

        updateUI()
    }

    @SuppressLint("SetTextI18n")
    private fun updateUI()
    {
        // The stored date must follow the yyyy-MM-dd pattern; it is redisplayed as the day number
        // without a leading zero followed by the short month name.
        val date = SimpleDateFormat("yyyy-MM-dd").parse(eventObj?.date)
        val dateString = SimpleDateFormat("d MMM").format(date)
        txtAgendaDate.text = dateString
        txtAgendaClass.text = eventObj?.classe?.name
        txtSubject.text = eventObj?.subject?.name
        txtAgendaDescription.text = eventObj?.details
        // Grey remains when the type is null or matches none of the six branches below, and in
        // that case txtAgendaType keeps its text from the layout.
        var mColor: Int = R.color.grey
        // Lower-casing makes the match case-insensitive, so "Homework" and "HOMEWORK" both take
        // the homework branch; the exam branch expects the plural "exams".
        when(eventObj?.type?.toLowerCase())
        {
            "communication" -> {
                mColor = R.color.colorAgendaCommunication
                txtAgendaType.text = getString(R.string.communication)
            }
            "homework" -> {
                mColor = R.color.colorAgendaHomework
                txtAgendaType.text = getString(R.string.homework)
            }
            "project" -> {
                mColor = R.color.colorAgendaProject
                txtAgendaType.text = getString(R.string.project)
            }
            "quiz" -> {
                mColor = R.color.colorAgendaQuiz
                txtAgendaType.text = getString(R.string.quiz)
            }
            "exams" -> {
                mColor = R.color.colorAgendaExam
                txtAgendaType.text = getString(R.string.exam)
            }
            "presentation" -> {
                mColor = R.color.colorAgendaPresentation
                txtAgendaType.text = getString(R.string.presentation)
            }
        }

        // Show the attachment button only when the event has an attachment link
        if(!eventObj?.attachment.isNullOrEmpty())
        {
            ivAttachment.visibility = VISIBLE
            changeBackgroundTintColor(ivAttachment,mColor,this)
            // The listener reads eventObj when tapped, so it passes the attachment link of the
            // event decoded in onCreate.
            ivAttachment.setOnClickListener {
                val intent = Intent(this,WebViewActivity::class.java)
                intent.putExtra("attachment_link", eventObj?.attachment)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
        else
        {
            ivAttachment.visibility = GONE
        }
        changeTextColor(txtAgendaClass,mColor)
        changeTextColor(txtAgendaType,mColor)
        changeTextColor(txtAgendaSeparator,mColor)
    }
}
