/*
 * Shows one FAQ category as an expandable list of question groups, built from a text index that is
 * read from local storage when AppState reports primary content ready, and downloaded otherwise.
 * onResume picks the title, builds a localized and a US-language index URL, then either reads the
 * cached copy chosen by AppState.primaryIndex or starts FaqDownloadTask, which saves the download
 * before handing it to loadCategories. loadCategories sorts index lines into groups by number
 * patterns and installs a CategoryAdapter. The search watcher rewrites the adapter's visibility
 * maps on each keystroke, and tapping a question passes its page path to loadFaqPage.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrobex.ifora.R;

import app.faq.AppState;
import network.NetworkUtils;
import app.util.ValueMappers;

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

import org.apache.http.util.ByteArrayBuffer;

public class FaqListFragment extends FaqFragment2 {
	/**
	 * Set from the fragment tag in onCreate; it selects the title, index file name, group names,
	 * page folder and number patterns.
	 */
	public String category;
	/**
	 * Index 0 is the localized index and index 1 the US-language fallback; AppState.primaryIndex
	 * says which of the two the local copy belongs to.
	 */
	public URL[] contentUrls;
	public CategoryAdapter adapter;

	public ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
									int childPosition, long id) {
			// Offline state is refreshed on each tap, so a question cannot open while offline
			// unless local content is ready.
			offline = isOffline();
			if (offline && !AppState.isPrimaryReady()) {
				showAlertDialog();
			} else {
				// childPaths and questions hold parallel arrays per group name, so the tapped
				// child position finds the page of the question shown in that row.
				String path = adapter.childPaths.get(adapter.groups[groupPosition])[childPosition];

				if (AppState.isPrimaryReady() && !path.startsWith("file:///") && !path.startsWith("http://")) {
					path = ValueMappers.concat("file:///", path);
				}

				loadFaqPage(path);
			}

			return true;
		}
	};

	public TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Filtering is skipped entirely without a network or before loadCategories has
			// installed an adapter.
			if (!NetworkUtils.isNetworkAvailable(getActivity()))
				return;

			if (adapter == null)
				return;

			String match;
			Map<String, String[]> categories;
			Map<String, Boolean[]> newChildSet;

			String[] quest;
			int i, j
					, hiddenCount;

			// Empty text or a lone newline collapses every group and makes every question visible
			// again; a failing collapse is swallowed so the remaining groups are still handled.
			if (s == null || s.toString().equals("") || s.toString().equals("\n")) {
				for (i = 0, j = adapter.groups.length; i < j; i++) {
					try {
						faqList.collapseGroup(i);
					} catch (Exception e) {
					}
				}
				adapter.resetState();
			} else {
				// Both the search text and each question are lowercased with the fragment's
				// locale, so matching ignores case.
				match = s.toString().toLowerCase(locale);
				categories = adapter.questions;
				// These are the adapter's own maps, not copies, so updates land in place and the
				// assignments after the loops keep the same objects.
				newChildSet = adapter.childVisibility;
				Map<String, Boolean> newGroupSet = adapter.groupVisible;
				newGroupSet.clear();

				for (String category : categories.keySet()) {
					quest = categories.get(category);
					// hiddenCount counts the questions that do not contain the search text
					for (j = 0, hiddenCount = 0; j < quest.length; j++) {

						// Plain substring match, e.g. search "insulin" matches "What is Insulin?"
						// once both are lowercased.
						if (quest[j].toLowerCase(locale).indexOf(match) != -1) {
							newChildSet.get(category)[j] = true;
						} else {
							newChildSet.get(category)[j] = false;
							hiddenCount++;
						}
					}

					// A group stays visible if at least one question matches; a group with no
					// questions has hiddenCount 0 equal to length 0 and is hidden.
					boolean visible = (hiddenCount == quest.length) ? false : true;
					newGroupSet.put(category, visible);
				}

				// expandGroup and collapseGroup take list positions, so each group name is located
				// by scanning adapter.groups in order.
				for (String category : newGroupSet.keySet()) {
					j = 0;

					for (String groupName : adapter.groups) {

						if (category.equals(groupName)) {
							boolean visible = newGroupSet.get(category);
							try {
								if (visible) {
									faqList.expandGroup(j);
								} else {
									faqList.collapseGroup(j);
								}
							} catch (Exception e) {
							}

							break;
						}

						j++;
					}
				}

				adapter.childVisibility = newChildSet;
				adapter.groupVisible = newGroupSet;
			}

			// Redraws the rows so getChildView reapplies the new visibility flags.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Intentionally empty
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Intentionally empty
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		category = getTag();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		super.bindListeners();
		faqList.setOnChildClickListener(childClickListener);
		searchField.addTextChangedListener(searchWatcher);

		return v;
	}

	@Override
	public void bindListeners() {
		super.bindListeners();

		faqList.setOnChildClickListener(childClickListener);
		searchField.addTextChangedListener(searchWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Stay 0 when the tag matches neither known category.
		int titleImage = 0,
				titleText = 0;

		if (category.equals("FRAGMENT_FAQ_DIABETES_101")) {
			titleImage = R.drawable.faq_icons_diabetes_101;
			titleText = R.string.faq_category_title_diabetes_101;
		} else if (category.equals("FRAGMENT_FAQ_TUTORIAL")) {
			titleImage = R.drawable.faq_icons_tutorial;
			titleText = R.string.faq_category_title_tutorial;
		}

		this.titleImage.setImageResource(titleImage);
		this.titleText.setText(titleText);

		// Uses offline as last set rather than checking the network again here.
		if (offline && !AppState.isPrimaryReady()) {
			showAlertDialog();
		} else {
			try {
				language = languageFor(locale);

				String file = "",
						defaultFile = "";
				// E.g. if languageFor returns "de", the diabetes files are knowledge_de and, as
				// fallback, knowledge_en, since Locale.US.getLanguage() is "en".
				if (category.equals("FRAGMENT_FAQ_DIABETES_101")) {
					file = String.format("knowledge_%1$s", language);
					defaultFile = String.format("knowledge_%1$s", Locale.US.getLanguage());
				} else if (category.equals("FRAGMENT_FAQ_TUTORIAL")) {
					file = String.format("tutorial_android_%1$s", language);
					defaultFile = String.format("tutorial_android_%1$s", Locale.US.getLanguage());
				}

				// localized content first, English content as fallback
				contentUrls = new URL[]{
						new URL(String.format("http://www.content-host.example/app/content/faq_v2/%1$s/%2$s.txt", language, file)),
						new URL(String.format("http://www.content-host.example/app/content/faq_v2/%1$s/%2$s.txt", Locale.US.getLanguage(), defaultFile))
				};

				if (!AppState.isPrimaryReady()) {
					new FaqDownloadTask(getActivity()).execute(contentUrls);
				} else {
					// Reads the cached index for whichever URL AppState.primaryIndex points to.
					ByteArrayBuffer c = AppState.readFile(
									AppState.getLocalFile(getActivity(), contentUrls[AppState.primaryIndex].toString(), false));

					if (c != null) {
						// When the cached index is the US fallback, locale and language switch to
						// US so the page paths built in loadCategories point at the English
						// folder.
						if (AppState.primaryIndex != 0) {
							locale = Locale.US;
							language = languageFor(locale);
						}

						loadCategories(c);
					} else {
						// No readable cached bytes, so the index is fetched as if nothing were
						// stored.
						new FaqDownloadTask(getActivity()).execute(contentUrls);
					}
				}
			} catch (IOException e) {
				// Catches failures from building the URLs and reading the cached index, logged
				// under the category tag.
				Log.e(category, "URL error", e);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissProgress();
	}

	/**
	 * Builds two maps keyed by group name: the question texts and the page paths, in matching
	 * order.
	 */
	public void loadCategories(ByteArrayBuffer c) {
		String dataFolder = "";
		String[] categories = null;

		Map<String, String[]> questions = new HashMap<String, String[]>();
		Map<String, String[]> childPaths = new HashMap<String, String[]>();

		if (category.equals("FRAGMENT_FAQ_DIABETES_101")) {
			categories = getResources().getStringArray(R.array.faq_diabetes_101_category);
			dataFolder = "knowledge";
		} else if (category.equals("FRAGMENT_FAQ_TUTORIAL")) {
			categories = getResources().getStringArray(R.array.faq_tutorial_category);
			dataFolder = "tutorial/android";
		}

		if (c != null && c.length() > 0) {
			// Carriage returns are removed first, so CRLF files split the same as LF ones on
			// Android's "\n" separator.
			String[] lines = new String(c.toByteArray()).replace("\r", "")
					.split(System.getProperty("line.separator"));
			String categoryPrefix = null;

			// Every index line is scanned once per group; group j keeps only lines whose number
			// fully matches its pattern, e.g. group 0 of diabetes takes m012 but not m12 or d012.
			for (int j = 0, length = categories.length; j < length; j++) {
				categoryPrefix = "";

				if (category.equals("FRAGMENT_FAQ_DIABETES_101")) {
					if (j == 0) {
						categoryPrefix = "m[0-9]{3}";
					} else if (j == 1) {
						categoryPrefix = "d[0-9]{3}";
					} else if (j == 2) {
						categoryPrefix = "e[0-9]{3}";
					} else if (j == 3) {
						categoryPrefix = "p[0-9]{3}";
					} else if (j == 4) {
						categoryPrefix = "o[0-9]{3}";
					}
				} else if (category.equals("FRAGMENT_FAQ_TUTORIAL")) {
					if (j == 0) {
						categoryPrefix = "t1[0-9]{2}";
					} else if (j == 1) {
						categoryPrefix = "t3[0-9]{2}";
					} else if (j == 2) {
						categoryPrefix = "t4[0-9]{2}";
					} else if (j == 3) {
						categoryPrefix = "t5[0-9]{2}";
					}
				}

				List<String> categoryCharter = new ArrayList<String>();
				List<String> categoryContent = new ArrayList<String>();

				for (String line : lines) {
					// Each line has the form number_question, e.g. "m012_What is insulin?" gives
					// number m012 and that question text.
					String[] parts = line.split("_");

					// A line without an underscore marks the whole load as failed; later groups
					// still scan, but no adapter is installed.
					if (parts.length < 2) {
						loadFailed = true;
						break;
					}

					// Trimmed and lowercased so " M012" still matches the lowercase pattern;
					// matches needs the whole string to fit.
					String number = parts[0].trim().toLowerCase(locale);

					if (number.matches(categoryPrefix)) {
						// Remote page address from language, folder and number; with local content
						// it is swapped for the matching local file path.
						String path = String.format("http://www.content-host.example/app/content/faq_v2/%1$s/%2$s/%3$s.html",
								language, dataFolder, number);
						if (AppState.isPrimaryReady()) {
							path = AppState.getLocalFile(getActivity(), path, false).getAbsolutePath();
						}
						categoryCharter.add(path);
						categoryContent.add(parts[1]);
					}
				}

				childPaths.put(categories[j], categoryCharter.toArray(new String[0]));
				questions.put(categories[j], categoryContent.toArray(new String[0]));
			}

			if (!loadFailed) {
				adapter = new CategoryAdapter(categories, questions, childPaths);
				faqList.setAdapter(adapter);
				// Only the last group starts expanded.
				faqList.expandGroup(categories.length - 1);
			}

		} else {
			// A null or empty index counts as a failed load too.
			loadFailed = true;
		}

		// A failed load says so; the alert's OK closes the page.
		if (loadFailed)
			showAlertDialog();
	}

	/**
	 * After the superclass handles the fetched result, stores the bytes on external storage so
	 * later visits can read them, then fills the list.
	 */
	public class FaqDownloadTask extends FetchContentTask {
		public Context context;

		public FaqDownloadTask(Context context) {
			this.context = context;
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}

		@Override
		public void onPostExecute(Object result) {
			ByteArrayBuffer c = (ByteArrayBuffer) result;
			super.onPostExecute(c);

			if (c != null && c.length() > 0) {
				// resolvedUrl is the URL the data came from; everything after "faq_v2/" (7
				// characters) is kept, e.g. ".../faq_v2/en/knowledge_en.txt" becomes
				// "en/knowledge_en.txt".
				String path = resolvedUrl.toString();
				StringBuffer sb = new StringBuffer(path);
				int index = sb.indexOf("faq_v2/");
				if (index != -1) {
					index += 7;
					sb.delete(0, index);
				}
				path = sb.toString();
				File folder = null;

				try {
					// Unless storage is "removed", walks the hidden app-name folder and each path
					// part except the last (the file name) under the storage root, creating
					// missing directories.
					if (! Environment.getExternalStorageState().equals("removed")) {
						folder = Environment.getExternalStorageDirectory();
						List<String> paths = new ArrayList<String>(Arrays.asList(path.split("/")));
						paths.add(0, "."+context.getString(R.string.app_name));

						int j = 0;
						while (j < paths.size() - 1) {
							folder = new File(folder, paths.get(j));
							if (!folder.exists())
								folder.mkdir();
							j++;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					List<String> paths = new ArrayList<String>(Arrays.asList(path.split("/")));
					File output = new File(folder,
							paths.get(paths.size() - 1));

					// Any earlier copy is deleted first; contentUpdated is set only after the
					// write finishes without an exception.
					if (output.exists())
						output.delete();

					FileOutputStream fos = new FileOutputStream(output);
					fos.write(c.toByteArray());
					fos.close();

					AppState.contentUpdated = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A page closed while it loaded has no screen left to show the categories on.
			if (!isAdded()) return;
			// loadCategories also runs for null or empty results, where it sets loadFailed and
			// shows the alert.
			dismissProgress();
			loadCategories(c);
		}
	}

	/**
	 * Group positions follow the order of groups; children come from questions under the group
	 * name.
	 */
	public class CategoryAdapter extends BaseExpandableListAdapter {
		public String[] groups;
		public Map<String, String[]> questions, childPaths = new HashMap<String, String[]>();
		/**
		 * One flag per question, at the same index as in questions.
		 */
		public Map<String, Boolean[]> childVisibility;
		public Map<String, Boolean> groupVisible = new HashMap<String, Boolean>();
		public LayoutInflater inflater;

		public CategoryAdapter(String[] categories, Map<String, String[]> questions, Map<String, String[]> childPaths) {
			this.groups = categories;
			this.questions = questions;
			this.childPaths = childPaths;
			this.inflater = LayoutInflater.from(getActivity());

			// Starts with every group and question visible.
			resetState();
		}

		public Object getChild(int groupPosition, int childPosition) {
			return questions.get(groups[groupPosition])[childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, matching hasStableIds returning false.
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return questions.get(groups[groupPosition]).length;
		}

		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {

			ChildViewHolder holder;
			// Hidden questions keep their row, but the text view is GONE.
			int visibility = View.GONE;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.faq_content_child2, null);
				holder = new ChildViewHolder();
				holder.question = (TextView) convertView
						.findViewById(R.id.tv_question);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			String content = String.valueOf(getChild(groupPosition, childPosition));
			holder.question.setText(content);
			// A question shows only when both its group flag and its own flag are true.
			if (groupVisible.get(groups[groupPosition]) && childVisibility.get(groups[groupPosition])[childPosition])
				visibility = View.VISIBLE;

			holder.question.setVisibility(visibility);

			return convertView;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {
			GroupViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.faq_content_group2, null);
				holder = new GroupViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.tv_category);
				holder.icon = (ImageView) convertView.findViewById(R.id.img_category);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			String title = groups[groupPosition];
			holder.title.setText(title);
			// The arrow image reflects whether the group is expanded.
			holder.icon.setImageResource(isExpanded ? R.drawable.faq_arrow_02 : R.drawable.faq_arrow_01);

			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Clears the maps in place rather than replacing them, so the search watcher keeps working
		 * on the same objects, then marks every question and group visible.
		 */
		public void resetState() {
			if (childVisibility == null)
				childVisibility = new HashMap<String, Boolean[]>();
			else
				childVisibility.clear();

			if (groupVisible == null)
				groupVisible = new HashMap<String, Boolean>();
			else
				groupVisible.clear();

			for (String category : questions.keySet()) {
				int size = questions.get(category).length;
				Boolean[] visible = new Boolean[size];
				for (int j = 0; j < size; j++) {
					visible[j] = true;
				}
				childVisibility.put(category, visible);
				groupVisible.put(category, true);
			}
		}

		public class ChildViewHolder {
			public TextView question;
		}

		public class GroupViewHolder {
			public TextView title;
			public ImageView icon;
		}
	}
}
