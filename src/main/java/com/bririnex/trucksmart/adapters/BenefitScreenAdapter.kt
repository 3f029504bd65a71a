/*
 * Shows fragments as view pager pages in the order addFrag received them; the pager reads getCount
 * for the page total and getItem per index.
 */
package com.bririnex.trucksmart.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class BenefitScreenAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    private val accountCreatedData: ArrayList<Fragment> = ArrayList()
    fun addFrag(fragment: Fragment) {
        accountCreatedData.add(fragment)
    }

    /**
     * Indexes the list directly, so any position outside 0 until size throws.
     */
    override fun getItem(position: Int): Fragment {
        return accountCreatedData[position]
    }

    override fun getCount(): Int {
        return accountCreatedData.size
    }
}
