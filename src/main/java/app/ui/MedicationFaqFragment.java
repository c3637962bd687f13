/*
 * Shows a medication FAQ as an expandable list of categories, built from a text index that is read
 * from a local copy when one is ready and downloaded otherwise. onCreate installs an image-loader
 * configuration into the shared ImageLoader. onStart picks the content source, and both paths end
 * in showCategories. showCategories parses index lines into per-group titles, page URLs and
 * picture URLs and hands them to a CategoryAdapter. The search watcher writes match flags into the
 * adapter's childChecked and groupExpanded maps, which getChildView reads to show or hide rows.
 * Every group's child 0 is a header row, so child position p maps to data index p-1 throughout.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.util.ByteArrayBuffer;

import com.cyrobex.ifora.R;

import app.util.ValueMappers;
import app.faq.AppState;
import cachekeys.HashKeyGenerator;
import disccache.FileDiscCache;
import filenames.HashFileNameGenerator;
import imageloader.DisplayOptions;
import imageloader.ImageLoadRequest;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfiguration;
import imageloader.LoadImageTask;
import imagesize.ImageSize;
import listeners.DefaultImageListener;
import lrucache.LruMemoryCache;
import math.MathUtils;
import memorycache.MemoryCache;
import network.NetworkUtils;
import wrappedcache.WrappedMemoryCache;

public class MedicationFaqFragment extends FaqFragment2 {
    /**
     * Built in onCreate with memory and disc caching on, and passed with every picture request
     * made in getChildView.
     */
    public DisplayOptions displayOptions;
    /**
     * The ImageLoader singleton. onCreate gives it a configuration only if it has none. onStop
     * shuts its executors down, and getChildView recreates them when it finds them shut down.
     */
    public ImageLoader imageLoader;
    /**
     * Stays null until showCategories parses content without failure; the search watcher returns
     * early while it is null.
     */
    public CategoryAdapter adapter;

    public ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                    long id) {
            if (childPosition > 0) {
                String[] pageUrls = adapter.pageUrls.get(adapter.groupNames[groupPosition]);
                String pageUrl = pageUrls[childPosition - 1];
                if (AppState.isSecondaryReady() && !pageUrl.startsWith("file:///") && !pageUrl.startsWith("http://")) {
                    pageUrl = ValueMappers.concat("file:///", pageUrl);
                }
                loadFaqPage(pageUrl);
            }
            // Returning true marks every child click as handled, header clicks included.
            return true;
        }
    };

    /**
     * Re-filters the list on each text change by setting a per-title match flag and a per-group
     * expansion flag in the adapter's maps, then redrawing.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering does nothing while NetworkUtils reports no network, so typing offline
            // leaves the list unchanged.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) return;
            if (adapter == null) return;
            // The query and each title are lower-cased with the fragment's locale, which makes
            // matching case-insensitive; a null sequence counts as an empty query.
            String searchText = s == null ? "" : s.toString().toLowerCase(locale);
            // An empty query or a lone newline takes the else branch, which restores the
            // unfiltered state.
            if (!searchText.equals("") && !searchText.equals("\n")) {
                Map<String, String[]> titles = adapter.childTitles;
                Map<String, Boolean[]> isChecked = adapter.childChecked;
                Map<String, Boolean> isExpanded = adapter.groupExpanded;
                // Expansion flags are rebuilt from scratch for every group on each change.
                isExpanded.clear();
                for (String key : titles.keySet()) {
                    String[] strings = titles.get(key);
                    int uncheckCount = 0;
                    for (int i = 0; i < strings.length; i++) {
                        String text = strings[i];
                        // Plain substring match: query "asp" matches title
                        // "Aspirin_acetylsalicylic acid" because indexOf returns 0, not -1.
                        boolean shouldCheck = text.toLowerCase(locale).indexOf(searchText) != -1;
                        if (shouldCheck) {
                            isChecked.get(key)[i] = true;
                        } else {
                            isChecked.get(key)[i] = false;
                            uncheckCount++;
                        }
                    }
                    // A group stays expanded only if at least one title matched. With 3 titles and
                    // 3 misses, uncheckCount equals the length and the group collapses; a group
                    // with no titles also gives 0 == 0 and collapses.
                    isExpanded.put(key, uncheckCount == strings.length ? false : true);
                }

                // Filtering cause group to expand, collapse, or remain in current state.
                for (String key : isExpanded.keySet()) {
                    // The flags are keyed by group name, but expandGroup and collapseGroup take
                    // positions, so each key is looked up in groupNames by a linear search.
                    String[] groups = adapter.groupNames;
                    int groupCount = groups.length;
                    for (int i = 0; i < groupCount; i++) {
                        if (key.equals(groups[i])) {
                            if (isExpanded.get(key)) {
                                faqList.expandGroup(i);
                            } else {
                                faqList.collapseGroup(i);
                            }
                            break;
                        }
                    }
                }
                // These maps are the adapter's own objects, changed in place above, so these
                // assignments store the same references back.
                adapter.childChecked = isChecked;
                adapter.groupExpanded = isExpanded;
            } else {
                // Clearing the query collapses every group, and any exception from collapseGroup
                // is ignored.
                int groupCount = adapter.groupNames.length;
                for (int i = 0; i < groupCount; i++) {
                    try {
                        faqList.collapseGroup(i);
                    } catch (Exception e) {
                        // Nothing to do.
                    }
                }

                // Marks every title as matching and every group as expanded, so each row shows
                // again once the user opens its group.
                adapter.resetChecked();
            }
            // Redraws so getChildView reapplies row visibility from the updated maps.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    };

    /**
     * Builds an image-loader configuration by hand, installs it into the singleton only if the
     * singleton has none, then builds the per-request display options.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();

        ImageLoaderConfiguration.ConfigurationBuilder builder = new ImageLoaderConfiguration.ConfigurationBuilder(getActivity().getApplicationContext());
        // Three threads become the fixed pool that getChildView creates for pictures not yet on
        // disc.
        builder.threadPoolSize = 3;
        builder.threadPriority = 3;
        // These checks only log a warning; the values set below are applied either way.
        if (builder.memoryCache != null) {
            Log.w("c", "You already have set memory cache. This method call will make no effect.");
        }
        // 5242880 bytes is 5 × 1024 × 1024, the capacity passed to the LRU memory cache below.
        builder.memoryCacheSize = 5242880;
        // When set, the memory cache is wrapped in a WrappedMemoryCache further down.
        builder.denyMultipleSizes = true;
        HashFileNameGenerator nameGenerator = new HashFileNameGenerator();
        if (builder.discCache != null) {
            Log.w("c", "You already have set disc cache. This method call will make no effect.");
        }
        builder.fileNameGenerator = nameGenerator;
        builder.loggingEnabled = true;

        // Fill in whatever the builder still lacks
        if (builder.discCache == null) {
            // Disc cache files live in the directory returned by MathUtils.getCacheDirectory and
            // are named by the hash file-name generator set above.
            File cacheDir = MathUtils.getCacheDirectory(builder.context);
            builder.discCache = new FileDiscCache(cacheDir, builder.fileNameGenerator);
        }
        if (builder.memoryCache == null) {
            // The cast goes through the raw MemoryCache type so the LruMemoryCache fits the
            // MemoryCache<String, Bitmap> field.
            builder.memoryCache = (MemoryCache<String, Bitmap>) (MemoryCache) new LruMemoryCache(builder.memoryCacheSize);
        }
        if (builder.denyMultipleSizes) {
            builder.memoryCache = new WrappedMemoryCache(builder.memoryCache, new HashKeyGenerator(), 8);
        }
        if (builder.defaultListener == null) {
            builder.defaultListener = new DefaultImageListener();
        }
        if (builder.defaultDisplayOptions == null) {
            DisplayOptions.DisplayOptionsBuilder defaultOptBuilder = new DisplayOptions.DisplayOptionsBuilder();
            builder.defaultDisplayOptions = new DisplayOptions(defaultOptBuilder, null);
        }
        // Maximum sizes still at 0 default to the screen size in pixels, for example 1080 × 1920.
        // getChildView uses them when a view reports no size.
        DisplayMetrics displayMetrics = builder.context.getResources().getDisplayMetrics();
        if (builder.maxImageWidth == 0) {
            builder.maxImageWidth = displayMetrics.widthPixels;
        }
        if (builder.maxImageHeight == 0) {
            builder.maxImageHeight = displayMetrics.heightPixels;
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration(builder, null);
        ImageLoader loader = ImageLoader.getInstance();
        // Synchronizing on the singleton means only the first configuration is installed. A later
        // fragment's configuration is built but discarded, so the settings above take effect only
        // if none existed.
        synchronized (loader) {
            if (loader.configuration == null) {
                loader.configuration = config;
                loader.listener = new DefaultImageListener();
            }
        }

        // Per-request options: loaded bitmaps are kept in both the memory cache and the disc
        // cache.
        DisplayOptions.DisplayOptionsBuilder optBuilder = new DisplayOptions.DisplayOptionsBuilder();
        optBuilder.cacheInMemory = true;
        optBuilder.cacheOnDisc = true;

        displayOptions = new DisplayOptions(optBuilder, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass's bindListeners is called directly, so this class's override, which would
        // add the same listeners, does not run here; each listener is added once below.
        super.bindListeners();
        faqList.setOnChildClickListener(childClickListener);
        searchField.addTextChangedListener(searchWatcher);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BaseWebFragment.onResume() sets these only on resume, which comes after this.
        locale = getResources().getConfiguration().locale;
        // The offline flag decides below whether anything can be shown.
        offline = isOffline();

        titleImage.setImageResource(R.drawable.faq_icons_medication);
        titleText.setText(R.string.faq_category_title_medication);

		// With no network and no local content there is nothing to load, so only the alert
		// appears.
		if (offline && !AppState.isSecondaryReady()) {
			showAlertDialog();
		} else {

			// Both image caches are emptied on every start, so pictures are loaded again after
			// each return to this page.
			if (imageLoader.configuration != null) {
				imageLoader.configuration.memoryCache.clear();
			}
			if (imageLoader.configuration != null) {
				imageLoader.configuration.discCache.clear();
			}

			try {
				// The assignment inside the call also stores the language field, which
				// showCategories uses in page and picture URLs; the file name is "medicine_"
				// followed by that language.
				String enFile = String.format("medicine_%1$s", language = languageFor(locale));
				// The fallback uses the US-English language code, so its file name is
				// "medicine_en".
				String defaultLangFile = String.format("medicine_%1$s", Locale.US.getLanguage());
				// Both index URLs share one layout, a language folder followed by the file name
				// with ".txt".
				URL enUrl = new URL(String.format("http://www.faq-content.example/app/content/faq_v2/%1$s/%2$s.txt", language, enFile));
				URL defaultLangUrl = new URL(String.format("http://www.faq-content.example/app/content/faq_v2/%1$s/%2$s.txt", Locale.US.getLanguage(), defaultLangFile));
				FetchContentTask task = null;

				// Without local content, the index is always downloaded.
				if (!AppState.isSecondaryReady()) {
					task = new ContentDownloadTask(getActivity());
				} else {
					// AppState.secondaryIndex picks which cached file to read: 0 is the file for the
					// current locale, and any other value is the US-English fallback.
					ByteArrayBuffer content = AppState.readFile(AppState.getLocalFile(getActivity(), new URL[]{enUrl, defaultLangUrl}[AppState.secondaryIndex].toString(), false));
					// A local read that returns null falls back to downloading.
					if (content != null) {
						// When the US-English file was read, locale and language switch to US
						// English, so the page and picture paths built in showCategories point at
						// the English folder.
						if (AppState.secondaryIndex != 0) {
							locale = Locale.US;
							language = languageFor(locale);
						}
						showCategories(content);
						// Returning here skips the download.
						return;
					} else {
						task = new ContentDownloadTask(getActivity());
					}
				}
				// The URL for the current locale comes first in the array and the US-English
				// fallback second.
				task.execute(new URL[]{enUrl, defaultLangUrl});
			} catch (IOException e) {
				Log.e("Medication", "URL error", e);
			}
		}
	}

    @Override
    public void onStop() {
        // ExecutorService.shutdown lets submitted picture tasks finish but accepts no new ones;
        // getChildView builds new pools the next time it needs them.
        super.onStop();
        ImageLoader loader = this.imageLoader;
        ExecutorService taskExecutor = loader.taskExecutor;
        if (taskExecutor != null) {
            taskExecutor.shutdown();
        }
        ExecutorService cachedTaskExecutor = loader.cachedTaskExecutor;
        if (cachedTaskExecutor != null) {
            cachedTaskExecutor.shutdown();
        }
        dismissProgress();
    }

    @Override
    public void bindListeners() {
        // Adds the child-click listener and the search watcher after the base binding.
        super.bindListeners();
        faqList.setOnChildClickListener(this.childClickListener);
        searchField.addTextChangedListener(this.searchWatcher);
    }

    /**
     * Parses the index, in which each line has the form id_brand_generic, into three maps keyed by
     * group name: titles, page locations and picture locations. It then builds the adapter, or
     * reports a failed load.
     */
    public void showCategories(ByteArrayBuffer content) {
        // The group names come from a string array resource. Groups 0 to 2 get the id patterns
        // od###, n### and i###; any later group gets an empty pattern, which matches only an empty
        // id.
        String[] groupNames = getResources().getStringArray(R.array.faq_medication_category);
        Map<String, String[]> childTitles = new HashMap<String, String[]>();
		Map<String, String[]> pageUrls = new HashMap<String, String[]>();
		Map<String, String[]> imageUrls = new HashMap<String, String[]>();

        // Empty or missing content counts as a failed load, which is reported.
        if (content != null && content.length() > 0) {
            // The bytes are decoded with the platform default charset.
            String contentString = new String(content.toByteArray());
            // Carriage returns are dropped so CRLF files split the same way as LF files on the
            // "\n" line separator used on Android.
            contentString = contentString.replace("\r", "");
            String[] lines = contentString.split(System.getProperty("line.separator"));
            String patternStr;
            String id;

            List<String> titleList;
            List<String> pageList;
            List<String> imageList;

            // Each group scans all lines again and keeps those whose id matches its pattern. For
            // example, "N012_Brand_Generic" lower-cases to "n012" and lands in group 1.
            for (int groupIndex = 0, groupCount = groupNames.length; groupIndex < groupCount; groupIndex++) {
                switch (groupIndex) {
                    case 0: {
                        patternStr = "od[0-9]{3}";

                        break;
                    }
                    case 1: {
                        patternStr = "n[0-9]{3}";

                        break;
                    }
                    case 2: {
                        patternStr = "i[0-9]{3}";

                        break;
                    }
                    default: {
                        patternStr = "";

                        break;
                    }
                }

                pageList = new ArrayList<String>();
                titleList = new ArrayList<String>();
                imageList = new ArrayList<String>();
                for (String line : lines) {
                    String[] details = line.split("_");
                    // A line with fewer than three "_" fields, such as a blank line, ends the scan
                    // for this group and marks the load as failed; the remaining groups are still
                    // scanned.
                    if (details.length < 3) {
                        loadFailed = true;
                        break;
                    }

                    id = details[0].trim().toLowerCase(locale);
                    // String.matches needs the whole id to match, so "od012" matches group 0's
                    // pattern but not "n[0-9]{3}".
                    if (id.matches(patternStr)) {
						// When local content is ready, the web URL is replaced by the absolute
						// path of its local copy from AppState.getLocalFile.
						String pageUrlStr = String.format("http://www.faq-content.example/app/content/faq_v2/%1$s/%2$s/%3$s.html", language, "medicine", id);
						if (AppState.isSecondaryReady()) {
							pageUrlStr = AppState.getLocalFile(getActivity(), pageUrlStr, false).getAbsolutePath();
						}
						pageList.add(pageUrlStr);
						// Fields 1 and 2 are joined back with "_", and getChildView splits them
						// into brand and generic; any fourth field is dropped.
						titleList.add(details[1] + "_" + details[2]);
						// The picture for id n012 is named "n012_pic.png" in the same folder as
						// its page.
						String imageUrlStr = String.format("http://www.faq-content.example/app/content/faq_v2/%1$s/%2$s/%3$s_pic.png", language, "medicine", id);
						if (AppState.isSecondaryReady()) {
							imageUrlStr = AppState.getLocalFile(getActivity(), imageUrlStr, false).getAbsolutePath();
						}
						imageList.add(imageUrlStr);
					}
                }

				// The three lists are filled in step, so index i in titles, pages and pictures
				// always refers to the same index line.
				pageUrls.put(groupNames[groupIndex], pageList.toArray(new String[0]));
                childTitles.put(groupNames[groupIndex], titleList.toArray(new String[0]));
				imageUrls.put(groupNames[groupIndex], imageList.toArray(new String[0]));
            }

            if (!loadFailed) {
                adapter = new CategoryAdapter(groupNames, childTitles, pageUrls, imageUrls);
                faqList.setAdapter(adapter);
                // Only the last group is opened on first display.
                faqList.expandGroup(groupNames.length - 1);
            }
        } else {
            // Null or zero-length content counts as a failed load.
            loadFailed = true;
        }

        // A failed load says so; the alert's OK closes the page.
        if (loadFailed) {
            showAlertDialog();
        }
    }

    /**
     * Backs the list with one header child at position 0 plus one child per title in each group.
     * childChecked holds per-title search matches and groupExpanded holds the search's expansion
     * choice, both keyed by group name.
     */
    public class CategoryAdapter extends BaseExpandableListAdapter {
        /**
         * The constructor replaces this initial map with the parsed one; the same holds for
         * pageUrls and imageUrls.
         */
        public Map<String, String[]> childTitles = new HashMap<String, String[]>();
		public Map<String, String[]> pageUrls = new HashMap<String, String[]>();
        public String[] groupNames;
		public Map<String, String[]> imageUrls = new HashMap<String, String[]>();
        /**
         * Null until the constructor calls resetChecked.
         */
        public Map<String, Boolean[]> childChecked;
		public Map<String, Boolean> groupExpanded = new HashMap<String, Boolean>();
        public LayoutInflater inflater;

		public CategoryAdapter(String[] groupNames, Map<String, String[]> childTitles, Map<String, String[]> pageUrls, Map<String, String[]> imageUrls) {
            this.groupNames = groupNames;
            this.childTitles = childTitles;
			this.pageUrls = pageUrls;
			this.imageUrls = imageUrls;

            inflater = LayoutInflater.from(getActivity());
            resetChecked();
        }

        /**
         * Reuses existing map objects when present, so code already holding them sees the reset.
         * Every title becomes checked and every group is marked expanded.
         */
        public void resetChecked() {
            if (this.childChecked == null) {
                this.childChecked = new HashMap<String, Boolean[]>();
            } else {
                this.childChecked.clear();
            }

            if (this.groupExpanded == null) {
                this.groupExpanded = new HashMap<String, Boolean>();
            } else {
                this.groupExpanded.clear();
            }

            for (String key : this.childTitles.keySet()) {
                int count = this.childTitles.get(key).length;
                Boolean[] initValues = new Boolean[count];
                for (int i = 0; i < count; i++) {
                    initValues[i] = true;
                }
                this.childChecked.put(key, initValues);
                this.groupExpanded.put(key, true);
            }
        }

        /**
         * Child 0 is the header row and returns null; child p returns title p-1.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object ret = null;
            if (childPosition - 1 >= 0) {
                ret = this.childTitles.get(this.groupNames[groupPosition])[childPosition - 1];
            }
            return ret;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Fills a header or medication row, reusing convertView through its ChildHolder tag,
         * starts loading the picture, then sets row visibility from the search maps.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            View v = convertView;
            ChildHolder childHolder;
            if (v == null) {
                v = inflater.inflate(R.layout.faq_content_child_medication, null);
                childHolder = new ChildHolder();
                childHolder.titleRow = (TableRow) v.findViewById(R.id.row_title);
                childHolder.genericTitleView = (TextView) v.findViewById(R.id.tv_title_generic_or_action);
                childHolder.titleBorder = v.findViewById(R.id.border_middle);
                childHolder.contentRow = (TableRow) v.findViewById(R.id.row_content);
                childHolder.brandView = (TextView) v.findViewById(R.id.tv_brand);
                childHolder.genericView = (TextView) v.findViewById(R.id.tv_generic_or_action);
                childHolder.bottomBorder = v.findViewById(R.id.border_bottom);
                childHolder.medicationImage = (ImageView) v.findViewById(R.id.img_medication);

                v.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }

            if (childPosition == 0) {
                // Group 2's header reads the action-time label; every other group's header reads
                // the generic-name label.
                childHolder.genericTitleView.setText(groupPosition == 2 ? R.string.action_time : R.string.generic_name);
            } else {
                String contentStr = String.valueOf(getChild(groupPosition, childPosition));
                // A title "Brand_Generic" splits into two parts. If either part itself contains
                // "_", the split gives more than two parts and both fields stay empty.
                String[] contents = contentStr.split("_");
                String brandStr = "";
                String genericStr = "";

                if (contents.length == 2) {
                    brandStr = contents[0];
                    genericStr = contents[1];
                }
                childHolder.brandView.setText(brandStr);
                childHolder.genericView.setText(genericStr);

				// The picture is cleared first so a reused row does not show the previous
				// medication while the new picture loads.
				childHolder.medicationImage.setImageBitmap(null);
				String imageUrl = imageUrls.get(groupNames[groupPosition])[childPosition - 1];
				if (AppState.isSecondaryReady() && !imageUrl.startsWith("file:///") && !imageUrl.startsWith("http://")) {
                    imageUrl = ValueMappers.concat("file:///", imageUrl);
				}

				// Loads the picture through the shared loader: work out a target size, use a
				// memory-cache hit if there is one, otherwise submit a LoadImageTask.
				ImageLoader loader = imageLoader;
				ImageView imageView = childHolder.medicationImage;
				DisplayOptions options = displayOptions;
				ImageLoaderConfiguration config = loader.configuration;
				if (config == null) {
					// onCreate installs a configuration before any row is drawn, so this applies
					// only if the singleton has none.
					throw new RuntimeException("ImageLoader must be init with configuration before using");
				}
				if (imageView == null) {
					Log.w("c", "Wrong arguments were passed to displayImage() method (ImageView reference are required)");
				} else {
					DefaultImageListener listener = loader.listener;
					DisplayOptions usedOptions = options == null ? config.defaultDisplayOptions : options;
					if (imageUrl != null && imageUrl.length() != 0) {
						// Target size: layout size, else the view's max size, else the configured maximum
						ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
						int width = layoutParams.width;
						if (width <= 0) {
							width = loader.getImageViewFieldValue(imageView, "mMaxWidth");
						}
						if (width <= 0) {
							width = loader.configuration.maxImageWidth;
						}
						int height = layoutParams.height;
						if (height <= 0) {
							height = loader.getImageViewFieldValue(imageView, "mMaxHeight");
						}
						if (height <= 0) {
							height = loader.configuration.maxImageHeight;
						}
						// Orientation 1 is portrait and 2 is landscape. A 1920 × 1080 target in
						// portrait swaps to 1080 × 1920, so the longer side follows the screen.
						int orientation = imageView.getContext().getResources().getConfiguration().orientation;
						if (orientation == 1 && width > height || orientation == 2 && width < height) {
							int swap = width;
							width = height;
							height = swap;
						}
						ImageSize targetSize = new ImageSize(width, height, 1);
						// The memory-cache key depends on both the URL and the target size, and is
						// recorded for this view in loader.cacheKeys.
						String memoryCacheKey = MathUtils.generateKey(imageUrl, targetSize);
						loader.cacheKeys.put(imageView, memoryCacheKey);
						Bitmap bitmap = loader.configuration.memoryCache.get(memoryCacheKey);
						// A recycled bitmap counts as a miss and is loaded again.
						if (bitmap != null && !bitmap.isRecycled()) {
							if (loader.configuration.loggingEnabled) {
								Log.i("c", String.format("Load image from memory cache [%s]", memoryCacheKey));
							}
							imageView.setImageBitmap(bitmap);
						} else {
							ExecutorService taskExecutor = loader.taskExecutor;
							// Pools shut down in onStop are rebuilt here; the fixed pool uses the
							// configured thread count, 3 as set in onCreate.
							if (taskExecutor == null || taskExecutor.isShutdown()) {
								ImageLoaderConfiguration currentConfig = loader.configuration;
								loader.taskExecutor = Executors.newFixedThreadPool(currentConfig.threadPoolSize, currentConfig.threadFactory);
							}
							ExecutorService cachedTaskExecutor = loader.cachedTaskExecutor;
							if (cachedTaskExecutor == null || cachedTaskExecutor.isShutdown()) {
								loader.cachedTaskExecutor = Executors.newSingleThreadExecutor(loader.configuration.threadFactory);
							}
							ImageLoadRequest request = new ImageLoadRequest(imageUrl, imageView, targetSize, usedOptions, listener);
							// new Handler() binds to the calling thread's looper, here the UI
							// thread.
							LoadImageTask loadTask = new LoadImageTask(loader.configuration, request, new Handler());
							// Images already on disc go to the single-thread executor
							(loader.configuration.discCache.getFile(imageUrl).exists() ? loader.cachedTaskExecutor : loader.taskExecutor).submit(loadTask);
						}
					} else {
						// An empty URL clears both the view's cache key and its picture.
						loader.cacheKeys.remove(imageView);
						imageView.setImageBitmap(null);
					}
				}
            }

			// Header rows show only while the group is marked expanded. A matching child shows its
			// content row; a non-matching child, or any child of a group the search collapsed, has
			// both rows hidden.
			if (groupExpanded.get(groupNames[groupPosition])) {
                if (childPosition == 0) {
                    setTitleVisibility(childHolder, View.VISIBLE);
                } else {
                    // Search flags are indexed by p-1, like the titles.
                    if (childChecked.get(groupNames[groupPosition])[childPosition - 1]) {
                        setTitleVisibility(childHolder, View.GONE);
                        setContentVisibility(childHolder, View.VISIBLE);

                        return v;
                    } else {
                        setTitleVisibility(childHolder, View.GONE);
                    }
                }
            } else {
                setTitleVisibility(childHolder, View.GONE);
            }

            // Reached by header rows and hidden rows; the content row is shown only in the early
            // return above.
            setContentVisibility(childHolder, View.GONE);

            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The +1 counts the header row.
            return childTitles.get(groupNames[groupPosition]).length + 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.groupNames[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return this.groupNames.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            GroupHolder groupHolder;

            if (v == null) {
                v = inflater.inflate(R.layout.faq_content_group2, null);
                groupHolder = new GroupHolder();
                groupHolder.titleView = (TextView) v.findViewById(R.id.tv_category);
                groupHolder.iconView = (ImageView) v.findViewById(R.id.img_category);

                v.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            groupHolder.titleView.setText(this.groupNames[groupPosition]);
            groupHolder.iconView.setImageResource(isExpanded ?
                    R.drawable.faq_arrow_02 : R.drawable.faq_arrow_01);

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Header rows are not selectable.
            return childPosition == 0 ? false : true;
        }

        /**
         * Holds a row's view lookups, stored as the row view's tag so a reused row skips
         * findViewById.
         */
        public class ChildHolder {
            public TextView genericTitleView;
            public View titleBorder;
            public TableRow titleRow;
            public TableRow contentRow;
            public TextView brandView;
            public TextView genericView;
            public View bottomBorder;

            public ImageView medicationImage;
        }

        public class GroupHolder {
            public TextView titleView;
            public ImageView iconView;
        }

        /**
         * The title row and its border always change visibility together.
         */
        public final void setTitleVisibility(ChildHolder holder, int visibility) {
            holder.titleRow.setVisibility(visibility);
            holder.titleBorder.setVisibility(visibility);
        }

        /**
         * The content row and its bottom border always change visibility together.
         */
        public final void setContentVisibility(ChildHolder holder, int visibility) {
            holder.contentRow.setVisibility(visibility);
            holder.bottomBorder.setVisibility(visibility);
        }

    }

    /**
     * Once the fetch finishes, writes the downloaded index into a hidden folder on external
     * storage that mirrors the URL path after "faq_v2/", then shows the categories.
     */
    public class ContentDownloadTask extends FetchContentTask {
        public Context context;

        public ContentDownloadTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onPostExecute(Object result) {
            ByteArrayBuffer content = (ByteArrayBuffer) result;
            // The superclass handling runs first, before the cache write and the display.
            super.onPostExecute(content);

            if (content != null && content.length() > 0) {
                // A resolved URL ending "faq_v2/de/medicine_de.txt" leaves the relative path
                // "de/medicine_de.txt".
                StringBuffer url = new StringBuffer(resolvedUrl.toString());
                int startIndex = url.indexOf("faq_v2/");
                if (startIndex != -1) {
                    url.delete(0, startIndex + "faq_v2/".length());
                }

                String validPath = url.toString();

                //write it to external storage for caching
                File extStoreDir = null;

                try {
                    // Only a removed card skips folder creation; any other storage state goes
                    // ahead.
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_REMOVED)) {
                        extStoreDir = Environment.getExternalStorageDirectory();
                        List<String> pathSegments = new ArrayList<String>(
                                Arrays.asList(validPath.split("/")));
                        //to make it a hidden folder
                        pathSegments.add(0, "." + context.getString(R.string.app_name));
                        // The segments are ".<app_name>", "de", "medicine_de.txt"; every segment
                        // except the last becomes a directory, and the leading dot makes the top
                        // folder hidden.
                        for (int i = 0, n = pathSegments.size(); i < n - 1; i++) {
                            extStoreDir = new File(extStoreDir, pathSegments.get(i));
                            if (!extStoreDir.exists()) {
                                extStoreDir.mkdir();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    List<String> pathSegments = new ArrayList<String>(
                            Arrays.asList(validPath.split("/")));
                    File cacheFile = new File(extStoreDir, pathSegments.get(pathSegments.size() - 1));
                    // An older copy is deleted first. AppState.cacheUpdated is set only after the
                    // write completes without an exception.
                    if (cacheFile.exists()) cacheFile.delete();
                    FileOutputStream fos = new FileOutputStream(cacheFile);
                    fos.write(content.toByteArray());
                    fos.close();
                    AppState.cacheUpdated = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A page closed while it loaded has no screen left to show the categories on.
            if (!isAdded()) return;
            // The progress indicator is dismissed only while the fragment is still attached.
            dismissProgress();
            // showCategories runs even for empty or missing content, and then reports a failed load.
            showCategories(content);
        }
    }

}
