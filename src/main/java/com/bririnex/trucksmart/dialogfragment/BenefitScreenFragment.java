/*
 * Shows a swipeable benefits screen whose pages depend on the "WhichFlow" argument: one image for
 * GuestC and five for NewC or ExistingC. onCreateView binds the views, picks the drawables into
 * the image fields and fills the adapter. onViewCreated then wires the listeners and sets the
 * arrow and Done visibility for the current page. Done clears "WhichFlow" from default
 * SharedPreferences and dismisses the parent MainDialogFragment.
 */
package com.bririnex.trucksmart.dialogfragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewpager.widget.ViewPager;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.adapters.BenefitScreenAdapter;

public class BenefitScreenFragment extends BaseDialogFragment {
    private MainDialogFragment mainDialogFragment;

    private ViewPager viewPager;
    private AppCompatImageView leftArrow,rightArrow;
    private BenefitScreenAdapter benefitScreenAdapter;
    private Button doneBt;
    /**
     * Drawable ids stay 0 unless getAllArgs matches a flow. For an unmatched flow, setUpViewPager
     * still adds five pages built from these zeros.
     */
    private int image1, image2, image3, image4, image5;
    private ContentLoadingProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the parent is another fragment type; Done and
        // dismissToMainFrame rely on this reference.
        mainDialogFragment = (MainDialogFragment) getParentFragment();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_benefit_screens, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.htab_viewpager);
        rightArrow= view.findViewById(R.id.tv_right_arrow);
        leftArrow= view.findViewById(R.id.tv_left_arrow);
        doneBt = (Button) view.findViewById(R.id.done_bt);
        progressBar = view.findViewById(R.id.loading_progress);

        // Must follow the view lookups, because GuestC touches doneBt. It must also precede
        // setUpViewPager, which reads the image fields.
        getAllArgs();

        setUpViewPager(viewPager);

    }

    private void getAllArgs(){
        if (getArguments() != null) {

            // When arguments exist, "WhichFlow" must be present: getString returns null for a
            // missing key, and equalsIgnoreCase on it would throw NullPointerException.
            if (getArguments().getString("WhichFlow").equalsIgnoreCase("GuestC")) {
                image1 = R.drawable.guest_1;
                // handleVisibility later hides this for the guest flow and shows it again after a
                // delay.
                doneBt.setVisibility(View.VISIBLE);
            }else if (getArguments().getString("WhichFlow").equalsIgnoreCase("NewC")) {
                image1 = R.drawable.new_customer1;
                image2 = R.drawable.new_customer2;
                image3 = R.drawable.new_customer3;
                image4 = R.drawable.new_customer4;
                image5 = R.drawable.new_customer5;
            }else if (getArguments().getString("WhichFlow").equalsIgnoreCase("ExistingC")) {
                image1 = R.drawable.existing_c1;
                image2 = R.drawable.existing_c2;
                image3 = R.drawable.existing_c3;
                image4 = R.drawable.existing_c4;
                image5 = R.drawable.existing_c5;
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();

    }

    @Override
    protected void init() {
        // Needed for the first page because onPageSelected fires only on changes, not for the
        // initial item.
        handleVisibility();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                handleVisibility();
            }
        });

        doneBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored preference key, not this fragment's arguments.
                removeShardPrefForBenefitScreen();
                mainDialogFragment.dismiss();
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFirstPage()){
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isLastPage()){
                    viewPager.setCurrentItem(viewPager.getCurrentItem() +1, true);

                }
            }
        });
    }

    private void removeShardPrefForBenefitScreen(){
        SharedPreferences sharePrefDefault = PreferenceManager.getDefaultSharedPreferences(getContext());
        // commit() writes synchronously and returns success, so the key is gone before the dialog
        // is dismissed.
        sharePrefDefault.edit().remove("WhichFlow")
        .commit();
    }

    /**
     * The second if decides Done, overriding the first. With 5 pages at index 2, left and right
     * show and Done hides. At index 4, left shows, right hides and Done shows. With a single page,
     * both checks are true, so Done ends visible.
     */
    private void handleVisibility(){
        if(isFirstPage()) {
            leftArrow.setVisibility(View.INVISIBLE);
            doneBt.setVisibility(View.INVISIBLE);
        }else {
            leftArrow.setVisibility(View.VISIBLE);
            doneBt.setVisibility(View.VISIBLE);
        }
        if(isLastPage()) {
            rightArrow.setVisibility(View.INVISIBLE);
            doneBt.setVisibility(View.VISIBLE);

        }else {
            rightArrow.setVisibility(View.VISIBLE);
            doneBt.setVisibility(View.INVISIBLE);
        }
        // Runs on every page selection, and the arguments must be non-null here. In the guest flow
        // it hides all three controls and reveals Done after 2000 ms.
        if (getArguments().getString("WhichFlow").equalsIgnoreCase("GuestC")) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
            doneBt.setVisibility(View.INVISIBLE);
            doneBt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doneBt.setVisibility(View.VISIBLE);;
                }
            }, 2000);
        }
    }

    private boolean isLastPage(){
        // Relies on setUpViewPager having set the adapter in onCreateView before init runs.
        // Example: count 5 makes index 4 the last page.
        return (viewPager.getCurrentItem() == viewPager.getAdapter().getCount()-1);
    }

    private boolean isFirstPage(){
        return (viewPager.getCurrentItem() == 0);
    }

    private void setUpViewPager(ViewPager viewPager) {
        progressBar.hide();
        // Uses the child fragment manager because each page is a fragment nested inside this one.
        benefitScreenAdapter = new BenefitScreenAdapter(getChildFragmentManager());
        // GuestC gets one page; any other flow gets all five image fields.
        if (getArguments().getString("WhichFlow").equalsIgnoreCase("GuestC")) {
            benefitScreenAdapter.addFrag(BenefitScreenPagerFragment.Companion.newInstance(image1));
        }else {
            benefitScreenAdapter.addFrag(BenefitScreenPagerFragment.Companion.newInstance(image1));
            benefitScreenAdapter.addFrag(BenefitScreenPagerFragment.Companion.newInstance(image2));
            benefitScreenAdapter.addFrag(BenefitScreenPagerFragment.Companion.newInstance(image3));
            benefitScreenAdapter.addFrag(BenefitScreenPagerFragment.Companion.newInstance(image4));
            benefitScreenAdapter.addFrag(BenefitScreenPagerFragment.Companion.newInstance(image5));
        }
        viewPager.setAdapter(benefitScreenAdapter);
    }

    @Override
    protected void backClickForAuth0() {
    }

    /**
     * Dismisses the whole parent dialog, like Done, but leaves the "WhichFlow" preference in
     * place.
     */
    public void dismissToMainFrame(){
        mainDialogFragment.dismiss();
    }

}
