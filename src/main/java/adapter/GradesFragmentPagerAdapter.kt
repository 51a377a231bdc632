/*
 * Builds a two-page pager for one student: page 0 is ExamsFragment and any other position is
 * QuizzesFragment, each created with the same studentId.
 */
package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import fragments.ExamsFragment
import fragments.QuizzesFragment

import helper.LogHelper

import net.obtavel.edustaff.MyApplication
import net.obtavel.edustaff.R

@Suppress("DEPRECATION")
/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class GradesFragmentPagerAdapter(
    fm: FragmentManager,
    private val studentId: String
) : FragmentPagerAdapter(fm) {

    private val PAGE_COUNT = 2
    /**
     * Titles are read once at construction and are null if the application context is not set yet;
     * getPageTitle indexes them, so only positions 0 and 1 are valid.
     */
    private val tabTitles = arrayOf(MyApplication.appContext?.getString(R.string.exams), MyApplication.appContext?.getString(
        R.string.quizzes))

    override fun getCount(): Int {
        return PAGE_COUNT
    }

    override fun getItem(position: Int): Fragment {
        LogHelper.write(position.toString())
        return when (position) {
            0 -> ExamsFragment.newInstance(studentId)
            else -> QuizzesFragment.newInstance(studentId)
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }
}
