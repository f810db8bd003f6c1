/*
 * Shows one real estate listing inside the detail screen, lets the user add it to or remove it
 * from the watchlist with a personal notice, and shares it as an HTML recommendation. onCreate
 * loads the Estate from ContentRepository using the uid and type extras of the host activity's
 * intent; onCreateView then fills the layout from that object, and every later handler works on
 * the same realEstate field. A ContentObserver on the watchlist URI invalidates the options menu,
 * so onPrepareOptionsMenu redraws the watchlist icon from realEstate.hasNote(). The notice field,
 * the menu toggle and saveNotice all change the watchlist state of that one object. The toolbar
 * fades from translucent to opaque as the image pager scrolls away.
 */
package app.base;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.model.Estate;
import at.elsatro.model.EstateDraft;
import at.elsatro.model.EstateImage;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.service.SearchServiceHelper;
import at.elsatro.ui.FullScreenImageSliderActivity;
import at.elsatro.ui.RealEstateDetailActivity;
import at.elsatro.ui.WebViewActivity;
import at.elsatro.ui.components.ImagesPager;
import at.elsatro.utils.Typeface;

import app.db.search.Contracts;
import app.ui.DateUtils;
import app.ui.DialogHelper;
import app.ui.NetworkMonitor;
import app.ui.StringUtil;
import app.ui.ViewUtils;

import app.images.ImageLoader;

import java.text.MessageFormat;
import java.util.Scanner;

public class RealEstateDetailFragment extends BaseFragment {
    /**
     * Intent extra keys are prefixed with the canonical class name so they stay distinct from
     * other extras; both are read from the activity's intent, not from fragment arguments.
     */
    public static String EXTRA_UID = RealEstateDetailFragment.class.getCanonicalName() + ".EXTRA_REAL_ESTATE_UID";
    public static String EXTRA_TYPE = RealEstateDetailFragment.class.getCanonicalName() + ".EXTRA_REAL_ESTATE_TYPE";

    /**
     * onCreate maps TYPE_SECONDARY to EstateDraft; TYPE_DEFAULT and any other value load an
     * EstateSearchResult.
     */
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_SECONDARY = 1;

    private String realEstateUid = null;
    private RealEstateObserver observer;

    /**
     * Watches the watchlist content URI and rebuilds the options menu on any change, so the toggle
     * icon follows changes made outside this screen.
     */
    class RealEstateObserver extends ContentObserver {
        public RealEstateObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A change can arrive after the fragment has left its activity; then there is no menu
            // to invalidate.
            if (getLifecycleActivity() != null && !isDetached()) {
                ActivityCompat.invalidateOptionsMenu(getLifecycleActivity());
            }
        }
    }

    private Estate realEstate;

    /**
     * Whether the estate had a note when onCreate loaded it; saveNotice uses this snapshot to
     * decide whether erasing the notice also drops the estate from the watchlist.
     */
    private boolean watched;

    /**
     * Fills the raw HTML template by plain string replacement of its placeholders; each replace
     * swaps every occurrence. The title falls back from title to subtitle to a fixed word, so an
     * estate with only a subtitle "Dachgeschoss" gets that text.
     */
    private String buildShareText() {
        EstateImage.findByRealEstateId(realEstateUid);
        // "\\A" as delimiter reads the whole template at once
        Scanner scanner = new Scanner(getResources().openRawResource(R.raw.email_recommendation_template_html), "utf-8");
        String emailText = scanner.useDelimiter("\\A").next();
        scanner.close();
        String realEstateUrl = "http://www.homes.example/empfehlen/" + realEstate.getUid();
        emailText = emailText.replace("$REAL_ESTATE_RECOMMENDATION_LINK", realEstateUrl);
        if (StringUtil.isNotEmpty(realEstate.getTitle())) {
            emailText = emailText.replace("$REAL_ESTATE_TITLE", realEstate.getTitle());
        } else {
            if (StringUtil.isNotEmpty(realEstate.getSubtitle())) {
                emailText = emailText.replace("$REAL_ESTATE_TITLE", realEstate.getSubtitle());
            } else {
                emailText = emailText.replace("$REAL_ESTATE_TITLE", "Immobilie");
            }
        }

        // With amount "€ 780" and price per square meter "85" this yields "<br/><strong>€ 780</strong> (85
        // / m²)". Either part alone keeps its own format, and none removes the placeholder.
        if (StringUtil.isNotEmpty(realEstate.getAmount()) && StringUtil.isNotEmpty(realEstate.getPricePerSquareMeter())) {
            emailText = emailText.replace("$REAL_ESTATE_PRICE_INFO", "<br/><strong>" + realEstate.getAmount() + "</strong> (" + realEstate.getPricePerSquareMeter() + " / m\u00B2)");
        } else {
            if (StringUtil.isNotEmpty(realEstate.getAmount())) {
                emailText = emailText.replace("$REAL_ESTATE_PRICE_INFO", "<br/><strong>" + realEstate.getAmount() + "</strong>");
            } else {
                if (StringUtil.isNotEmpty(realEstate.getPricePerSquareMeter())) {
                    emailText = emailText.replace("$REAL_ESTATE_PRICE_INFO", "<br/>" + realEstate.getPricePerSquareMeter() + " / m\u00B2");
                } else {
                    emailText = emailText.replace("$REAL_ESTATE_PRICE_INFO", "");
                }
            }
        }

        // Sections are appended only when present, so with size "80 m², 3 Zimmer", title line
        // "Zentrum" and no hash tags the placeholder becomes "<br/>80 m², 3 Zimmer<br/>Zentrum";
        // with none of them it becomes empty.
        String additionalInfo = "";

        if (StringUtil.isNotEmpty(realEstate.getSizeAndRooms())) {
            additionalInfo += "<br/>" + realEstate.getSizeAndRooms();
        }
        if (StringUtil.isNotEmpty(realEstate.getTitleLine())) {
            additionalInfo += "<br/>" + realEstate.getTitleLine();
        }

        if (StringUtil.isNotEmpty(realEstate.getHashTags())) {
            additionalInfo += "<br/><br/>" + realEstate.getHashTags();
        }
        emailText = emailText.replace("$REAL_ESTATE_ADDITIONAL_INFO", additionalInfo);

        return emailText;
    }

    @Override
    public String getTitle() {
        return getString(R.string.action_bar_title_real_estate_detail);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so a saved uid replaces the one read from the intent; realEstate
        // itself was already loaded with the intent uid.
        if (savedInstanceState != null) {
            realEstateUid = savedInstanceState.getString("realEstateUid");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The observer is registered once per instance; notifyForDescendants true also reports
        // changes on child URIs of the watchlist.
        if (observer == null) {
            observer = new RealEstateObserver(new Handler());
            ELSATROApplication.context.getContentResolver().registerContentObserver(Contracts.watchlist.getContentUri(), true, observer);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realEstateUid = getLifecycleActivity().getIntent().getStringExtra(EXTRA_UID);
        int realEstateType = getLifecycleActivity().getIntent().getIntExtra(EXTRA_TYPE, TYPE_DEFAULT);
        Class clazz = (realEstateType == TYPE_SECONDARY) ? EstateDraft.class : EstateSearchResult.class;
        this.realEstate = (Estate) new ContentRepository<>().queryFirst(clazz, "uid", realEstateUid);
        // With no matching row the menu stays disabled and onCreateView finishes the activity.
        if (this.realEstate == null) {
            return;
        }
        this.watched = this.realEstate.hasNote();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.real_estate_detail, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        // The subject joins the share subject string and the subtitle; the same HTML is sent both
        // as HTML and, converted by Html.fromHtml, as plain text, inside a chooser.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String subject = getResources().getString(R.string.share_subject) + " " + realEstate.getSubtitle();
                String html = buildShareText();
                Intent shareIntent = Intent.createChooser(ShareCompat.IntentBuilder.from(getLifecycleActivity()).setType("text/html").setHtmlText(html)
                                .setText(Html.fromHtml(html))
                                .setSubject(subject).getIntent(),
                        getResources().getString(R.string.sharing_dialog_title));
                startActivityForResult(shareIntent, 666);

                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.real_estate_detail, null);

        // realEstate is null only when onCreate found no row; the screen closes instead of showing
        // empty fields.
        if (realEstate == null) {
            getLifecycleActivity().finish();
            return null;
        }

        realEstate.markAsRead();

        setTextOf(rootView, R.id.titleTextView, realEstate.getTitle());

        setTextOf(rootView, R.id.amountTextView, realEstate.getAmount());

        setTextOf(rootView, R.id.zipRegionTextView, realEstate.getTitleLine());

        String sizeAndRooms = null;

        // A prepared label wins over the raw size and rooms text; when both are empty the view is
        // hidden rather than left blank.
        if (StringUtil.isNotEmpty(realEstate.getSizeAndRoomsLabel())) {
            sizeAndRooms = realEstate.getSizeAndRoomsLabel();
        } else {
            sizeAndRooms = realEstate.getSizeAndRooms();
        }

        if (StringUtil.isNotEmpty(sizeAndRooms)) {
            setTextOf(rootView, R.id.sizeRoomsTextView, sizeAndRooms);
        } else {
            View sizeRoomsTextView = rootView.findViewById(R.id.sizeRoomsTextView);
            sizeRoomsTextView.setVisibility(View.GONE);
        }

        setTextOf(rootView, R.id.subTitleTextView, realEstate.getSubtitle());

        String descriptionText = null;
        if (StringUtil.isNotEmpty(realEstate.getMarkupDescription())) {
            descriptionText = realEstate.getMarkupDescription();
        } else {
            descriptionText = realEstate.getLegacyDescription();
        }

        if (StringUtil.isEmpty(descriptionText)) {
            rootView.findViewById(R.id.descriptionHeaderTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.descriptionTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
        } else {
            // HTML ignores raw line breaks, so they become <br/>; replacing "mark>" rewrites both
            // tags, so "<mark>Balkon</mark>" becomes "<b>Balkon</b>" and shows in bold.
            descriptionText = StringUtil.replace(descriptionText, "\n", "<br/>");
            descriptionText = StringUtil.replace(descriptionText, "mark>", "b>");
            Spanned html = Html.fromHtml(descriptionText);
            setTextOf(rootView, R.id.descriptionTextView, html);
        }

        if (realEstate.isFreeOfCommission()) {
            setTextOf(rootView, R.id.providerTypeTextView, getString(R.string.provider_type_private_description));
        } else {
            View providerTypeTextView = rootView.findViewById(R.id.providerTypeTextView);
            providerTypeTextView.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(realEstate.getHashTags())) {
            setTextOf(rootView, R.id.tagsTextView, realEstate.getHashTags());
        } else {
            // Invisible plus zero height makes the tags row take no space while staying in the
            // layout.
            TextView tagsTextView = (TextView) rootView.findViewById(R.id.tagsTextView);
            tagsTextView.setVisibility(View.INVISIBLE);
            tagsTextView.getLayoutParams().height = 0;
        }

        // Sub text reads as provider, a comma, then the formatted creation date.
        String originalAdButtonSubTitle = realEstate.getProvider() + ", " + DateUtils.formatDate(realEstate.getCreationDate());

        View openOriginalAdButton = rootView.findViewById(R.id.openOriginalAdButton);

        TextView originalAdButtonSubText = (TextView) rootView.findViewById(R.id.originalAdButtonSubText);

        originalAdButtonSubText.setText(originalAdButtonSubTitle);

        openOriginalAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackEvent("Android.RealEstate", "Android.Open_Original_Ad", realEstate.getHostIdValue());

                logEvent("open_original_ad", "Android.RealEstate", "Android.Open_Original_Ad", realEstate.getHostIdValue());

                // The opening is reported and tracked before the connectivity check, so it is
                // counted even when the web view is not started.
                SearchServiceHelper.getInstance().reportOriginalAdOpened(realEstate.getHostId(), realEstate.getTargetUrl());
                String url = realEstate.getTargetUrl();

                if (NetworkMonitor.getInstance().isConnected()) {
                    Intent intent = new Intent(ELSATROApplication.context, WebViewActivity.class);
                    intent.putExtra(WebViewFragment.EXTRA_URL, url);
                    getLifecycleActivity().startActivity(intent);
                } else {
                    DialogHelper.showErrorMessageDialog(getLifecycleActivity(), getString(R.string.no_internet_connection_error_message));
                }
            }
        });

        final String realEstateUid = realEstate.getUid();
        // Read again from the intent because the full screen slider needs the same type to load
        // the same model class.
        final int extraType = getLifecycleActivity().getIntent().getIntExtra(EXTRA_TYPE, TYPE_DEFAULT);

        final ImagesPager imagesPager = (ImagesPager) rootView.findViewById(R.id.imagesPager);

        imagesPager.setViewPortWidth((int) ViewUtils.getScreenWidth());

        // Only estates available on the server get the image pager. setupScrollBehavior is only called from the
        // image callback, so other estates keep the toolbar color set at the end of this method.
        if (realEstate.isOnServerAvailable()) {

            imagesPager.setupPages(realEstate.getImageCount(), true, false);

            ImageLoader.loadImages(imagesPager, realEstateUid, new ImageLoader.ImageLoadListener() {

                @Override
                public void onImagesLoaded(ImagesPager view, int loadedImages) {
                    // The load result may arrive after the fragment has been detached or removed;
                    // touching views or the activity then is skipped.
                    if (getLifecycleActivity() == null || isDetached() || isRemoving()) {
                        return;
                    }
                    // No loaded image hides the pager; one or more shows it. setupScrollBehavior
                    // then chooses the toolbar behaviour from that visibility.
                    if (loadedImages == 0) {
                        imagesPager.setVisibility(View.GONE);
                    } else {
                        if (loadedImages == 1) {
                            imagesPager.setVisibility(View.VISIBLE);
                        } else {
                            imagesPager.setVisibility(View.VISIBLE);
                        }
                    }
                    setupScrollBehavior(rootView);
                }
            });

            imagesPager.setListener(new ImagesPager.PageListener() {
                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onContentClicked() {
                    Intent fullScreenImageIntent = new Intent(ELSATROApplication.context, FullScreenImageSliderActivity.class);
                    fullScreenImageIntent.putExtra(FullScreenImageSliderActivity.extraRealEstateUid, RealEstateDetailFragment.this.realEstateUid);
                    fullScreenImageIntent.putExtra(FullScreenImageSliderActivity.extraRealEstateType, extraType);
                    startActivity(fullScreenImageIntent);
                }
            });

        } else {
            imagesPager.setVisibility(View.GONE);
            rootView.findViewById(R.id.notAvailableLayout).setVisibility(View.VISIBLE);
        }

        final EditText text = (EditText) rootView.findViewById(R.id.noticeEditText);
        text.setText(realEstate.getNotice());

        // Losing focus stores the notice; together with the text watcher below, every edit also
        // passes through saveNotice.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveNotice(text, rootView);
                }
            }
        });

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each keystroke saves, so the first character of a new notice can put the estate on
            // the watchlist.
            @Override
            public void afterTextChanged(Editable s) {
                saveNotice(text, getView());
            }
        });

        Typeface btnFont = Typeface.SourceSansProRegular;
        ViewUtils.setTypeface(rootView, btnFont);
        ViewUtils.setTypeface(rootView.findViewById(R.id.tagsTextView), btnFont);
        ViewUtils.setTypeface(rootView.findViewById(R.id.subTitleTextView), btnFont);

        // The host must be a RealEstateDetailActivity or this cast throws; the translucent start
        // color is replaced in setupScrollBehavior once images have been loaded.
        Toolbar toolbar = ((RealEstateDetailActivity) getLifecycleActivity()).getToolbar();
        toolbar.setBackgroundColor(0x4D585C65);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Balances the registration in onAttach; the observer must not outlive the attachment,
        // since its callback reaches back into this fragment.
        if (observer != null) {
            ELSATROApplication.context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_watchlist_toggle:
                // Removing: setText("") also runs the text watcher, so saveNotice sees an empty
                // notice before the notice is cleared explicitly.
                if (realEstate.hasNote()) {
                    realEstate.clearNote();
                    ((EditText) getView().findViewById(R.id.noticeEditText)).setText("");
                    realEstate.updateNotice("");
                } else {

                    // At the limit the toggle is consumed with an error dialog and the menu is not
                    // rebuilt, so the icon stays inactive.
                    if (Estate.countActive() >= Estate.MAX_WATCHLIST_ENTRIES) {
                        DialogHelper.showErrorMessageDialog(getLifecycleActivity(), MessageFormat.format(getString(R.string.error_max_number_watchlist_entries_reached), Estate.MAX_WATCHLIST_ENTRIES));
                        result = true;
                        break;
                    }

                    // The text already typed in the notice field becomes the note of the new
                    // watchlist entry.
                    String note = ((EditText) getView().findViewById(R.id.noticeEditText)).getText() != null ? ((EditText) getView().findViewById(R.id.noticeEditText)).getText().toString() : "";
                    realEstate.addNote(note);
                }
                // Forces onPrepareOptionsMenu to run again, so the icon matches the new state at
                // once.
                ActivityCompat.invalidateOptionsMenu(getLifecycleActivity());
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_watchlist_toggle);
        // Active icon when the estate has a note, inactive otherwise; the menu is only built when
        // onCreate found the estate.
        if (realEstate.hasNote()) {
            item.setIcon(R.drawable.toolbar_merkliste_active);
        } else {
            item.setIcon(R.drawable.toolbar_merkliste_inactive);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the uid survives a restart; the Estate itself is queried again from the intent in
        // onCreate.
        outState.putString("realEstateUid", realEstateUid);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the notice label when the loaded notice is empty, then starts the page at the top.
        updateNoticeVisibility();
        ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Example: an estate not watched at onCreate; typing "a" finds no note, stays under the limit
     * and calls addNote("a"); erasing it back to "" clears the notice and the note, and the empty
     * text adds nothing. An estate watched at onCreate keeps its note and just stores the empty
     * notice.
     */
    private void saveNotice(EditText textView, View view) {
        Editable editable = textView.getText();
        String note = editable != null ? editable.toString() : "";
        if (!watched && note.isEmpty()) {
            realEstate.updateNotice("");
            realEstate.clearNote();
        }
        if (realEstate.hasNote()) {
            realEstate.updateNotice(note);
        } else {
            // Over the limit the notice is neither stored nor added, and the label visibility is
            // left unchanged.
            if (Estate.countActive() >= Estate.MAX_WATCHLIST_ENTRIES) {
                // One notice at a time: further keystrokes while it is open show no other.
                if (DialogHelper.findDialog(getLifecycleActivity()) == null) {
                    DialogHelper.showErrorMessageDialog(getLifecycleActivity(), MessageFormat.format(getString(R.string.error_max_number_watchlist_entries_reached), Estate.MAX_WATCHLIST_ENTRIES));
                }
                return;
            }
            // An empty notice never creates a watchlist entry on its own.
            if (!note.isEmpty()) {
                realEstate.addNote(note);
            }
        }
        updateNoticeVisibility();
    }

    private void setTextOf(View rootView, int id, CharSequence text) {
        TextView textView = (TextView) rootView.findViewById(id);
        textView.setText(text);
    }

    /**
     * Must run after the pager's visibility is final, which is why only the image callback calls
     * it.
     */
    private void setupScrollBehavior(final View view) {
        final ImagesPager imagesPager = (ImagesPager) view.findViewById(R.id.imagesPager);
        final Toolbar toolbar = ((RealEstateDetailActivity) getLifecycleActivity()).getToolbar();
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        if (imagesPager.getVisibility() != View.GONE) {
            // Fade the toolbar from translucent to opaque while the images scroll out of view
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    try {
                        float scrollY = scrollView.getScrollY();
                        // Fade distance is the image height minus the toolbar height; with 300 px
                        // images and a 56 px toolbar it is 244, so scrolling 122 px gives 0.5 and
                        // a color halfway between the two ends, and from 244 px on the toolbar is
                        // opaque.
                        float heightDelta = getResources().getDimension(R.dimen.real_estate_detail_images_height) - toolbar.getHeight();
                        float percentage = scrollY / heightDelta;
                        if (percentage < 1.0f) {
                            ArgbEvaluator evaluator = new ArgbEvaluator();
                            toolbar.setBackgroundColor((int) evaluator.evaluate(percentage, 0x20585C65, 0xFF585C65));
                        } else {
                            toolbar.setBackgroundColor(0xFF585C65);
                        }
                    } catch (Throwable t) {
                    }
                }
            });
        } else {
            // Without images the toolbar is opaque at once and the content is padded by the value
            // from ViewUtils.getTopInset so it starts below the top.
            toolbar.setBackgroundColor(0xFF585C65);
            scrollView.setPadding(0, ViewUtils.getTopInset(getLifecycleActivity()), 0, 0);
            // The padding change can shift the scroll position, so the view is put back to the top
            // shortly afterwards.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            }, 100);
        }
    }

    private void updateNoticeVisibility() {
        EditText noticeEditText = (EditText) getView().findViewById(R.id.noticeEditText);
        View label = getView().findViewById(R.id.noticeLabel);
        // TextUtils.isEmpty also covers a null text, so the label only shows for a notice with
        // content.
        if (TextUtils.isEmpty(noticeEditText.getText())) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
        }
    }
}
