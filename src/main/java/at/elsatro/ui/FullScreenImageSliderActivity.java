/*
 * Shows every image of one estate full screen in a swipeable pager with zoom, under a header
 * giving the estate's title, address and amount. onCreate reads the estate uid from the intent,
 * loads that estate's images into the static images field and only then attaches the adapter,
 * which reads that field for its page count and for each page. It then looks the estate up as a
 * draft or as a search result, depending on the type extra, and finishes when none is found. Each
 * page inflates its own layout, requests an image sized to the screen and attaches zoom handling
 * when the image view reports a change.
 */
package at.elsatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.elsatro.R;
import at.elsatro.model.Estate;
import at.elsatro.model.EstateDraft;
import at.elsatro.model.EstateImage;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.ImageOperation;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.ui.components.NetworkImageView;
import at.elsatro.utils.Typeface;

import app.base.BaseActivity;
import app.base.RealEstateDetailFragment;
import app.ui.ViewUtils;

import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullScreenImageSliderActivity extends BaseActivity {

	public static String extraRealEstateUid = FullScreenImageSliderActivity.class.getCanonicalName() + ".EXTRA_REAL_ESTATE_UID";
	/**
	 * The key is built from RealEstateDetailFragment's canonical name, not this class's, so the
	 * type extra is read under that fragment's name.
	 */
	public static String extraRealEstateType = RealEstateDetailFragment.class.getCanonicalName() + ".EXTRA_REAL_ESTATE_TYPE";
	private ViewPager pager;
	/**
	 * Static, so the inner adapter reads the list that the latest onCreate loaded; a null list
	 * gives zero pages.
	 */
	private static List<EstateImage> images;
	/**
	 * Only this value of the type extra selects EstateDraft; any other value, including the
	 * default 0 when the extra is absent, selects EstateSearchResult.
	 */
	public static int realEstateTypeFlag = 1;
	private ImagePagerAdapter pagerAdapter;
	private String realEstateUid = null;

	@Override
	public String getScreenName() {
		return "VollansichtBilder";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_image_slider);

		// Find the toolbar view inside the activity layout
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");

		realEstateUid = getIntent().getStringExtra(extraRealEstateUid);
		// Loaded before setAdapter, so the first getCount already sees this estate's images.
		images = EstateImage.findByRealEstateId(realEstateUid);

		this.pager = (ViewPager) findViewById(R.id.pager);
		this.pagerAdapter = new ImagePagerAdapter();
		this.pager.setAdapter(this.pagerAdapter);

		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}
		});


		// Example: an intent with type extra 1 queries EstateDraft by uid, and 0 or no extra
		// queries EstateSearchResult.
		boolean isDraft = getIntent().getIntExtra(extraRealEstateType, 0) == realEstateTypeFlag;
		Class type = isDraft ? EstateDraft.class : EstateSearchResult.class;
		ContentRepository repo = new ContentRepository();
		Estate estate = (Estate) repo.queryFirst(type, "uid", realEstateUid);
		// With no matching estate the activity finishes before any header text is set; the pager
		// already holds its adapter at this point.
		if (estate == null) {
			try {
				finish();
			} catch (Exception e) {}
			return;
		}

		TextView mTitle = (TextView) findViewById(R.id.titleTextView);
		mTitle.setText(estate.getTitle());
		ViewUtils.setTypeface(mTitle, Typeface.SourceSansProLight);

		TextView mSubTitle = (TextView) findViewById(R.id.subTitleTextView);
		mSubTitle.setText(estate.getFullAddress());
		ViewUtils.setTypeface(mSubTitle, Typeface.SourceSansProLight);

		TextView mAmount = (TextView) findViewById(R.id.amountTextView);
		mAmount.setText(estate.getAmount());
		ViewUtils.setTypeface(mAmount, Typeface.SourceSansProLight);

	}

	private class ImagePagerAdapter extends PagerAdapter {

		private PhotoViewAttacher photoView;

		public ImagePagerAdapter() {

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			if (images == null) return 0;
			return images.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {

			// Inflated without a parent and added to the container below; the returned layout is
			// also the page's key object, matched by identity in isViewFromObject.
			ViewGroup layout = (ViewGroup) LayoutInflater.from(getBaseContext()).inflate(R.layout.full_screen_image, null, false);

			final EstateImage image = images.get(position);
			final NetworkImageView imageView = (NetworkImageView) layout.findViewById(R.id.imageView);
			// The requested size is the screen width and height cast to int, with the Fit
			// operation.
			imageView.setImageUrl(image.buildUrl(ImageOperation.ImageOperationFit, (int) ViewUtils.getScreenWidth(), (int) ViewUtils.getScreenHeight()));
			imageView.setListener(new NetworkImageView.ImageChangeListener() {

				@Override
				public void onImageChanged() {
					// A new attacher is made on every change of this page's image and stored in
					// the one shared field, so the field holds the attacher of the page whose
					// image changed last; each attacher starts centered inside at scale 1.
					photoView = new PhotoViewAttacher(imageView);
					photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					photoView.setScale(1.0f, true);
					photoView.update();
				}

			});

			imageView.loadImage(true, false);

			container.addView(layout);


			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home (up) button finishes the activity; the item is still passed on to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
