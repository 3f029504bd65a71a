/*
 * Shows a single full-page image. newInstance stores the drawable resource id in the arguments
 * under IMAGE, onCreateView inflates the page layout, and onViewCreated reads the id back into the
 * ImageView.
 */
package com.bririnex.trucksmart.dialogfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bririnex.trucksmart.R

/**
 * One page of BenefitScreenFragment's pager: the benefit image passed to newInstance.
 */
class BenefitScreenPagerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.benefit_screen_pager_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A page built without newInstance has no arguments, so the id falls back to 0.
        view.findViewById<ImageView>(R.id.benefit_screen_pager_fragment_image)
            .setImageResource(arguments?.getInt(IMAGE) ?: 0)
    }

    companion object {
        private const val IMAGE = "image"

        fun newInstance(image: Int): Fragment {
            val fragment = BenefitScreenPagerFragment()
            fragment.arguments = Bundle().apply { putInt(IMAGE, image) }
            return fragment
        }
    }
}
