/*
 * Runs on a background thread and writes two CSV files into the app's external documents folder:
 * one of glucose measurements and one of diary entries. The measurement file is built from
 * getMeasurementHeader and getMeasurementCsvLines. The diary file is built from fillColumnHeaders
 * and fillDiaryRows, split into four titled sections. Files left from the last successful share
 * are found through their paths saved in preferences and deleted first. The EmailSendHandler gets
 * both files only when both writes succeed, and it always gets one final message once both
 * attempts have ended.
 */
package app.date;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import app.records.DiaryStore;

import com.cyrobex.ifora.R;

import network.NetworkUtils;
import math.MathUtils;
import unit.GlucoseUnit;
import model.MedicalRecord;
import app.plan.RecordRepository;
import model.DiaryEntry;
import model.ExportRow;
import app.util.ValueMappers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CsvExportThread extends Thread {

	/**
	 * Used for resources, preferences and the database helpers throughout run.
	 */
	public Context appContext;
	/**
	 * Filled in and messaged from this thread. Because it is an Android Handler, its handleMessage
	 * runs on its own looper's thread.
	 */
	public EmailSendHandler handler;


	public CsvExportThread(Context context,FragmentManager fm, EmailSendHandler handler) {
		appContext = context;
		this.handler = handler;
	}

	@Override
	public void run() {
		// EmailSendHandler stores this path after a share. The empty default means no earlier
		// export exists to remove.
		String preFile = String.valueOf(PrefsUtils.getPreference(appContext, "SEND_CSV_FILE", ""));
		if (preFile.length() > 0) {
			File f = new File(preFile);
			if (f.exists())
				f.delete();
		}
		
		File file = appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		if (!file.exists())
			file.mkdirs();
		file = new File(file, " " + "Acme bg_measurement.csv");
		if (file.exists()) {
			file.delete();
		}
		
		try {
			List<String> dataColumns = getMeasurementHeader(appContext);
			List<String> rows = getMeasurementCsvLines(appContext);
			// The writer outputs UTF-8, and a byte order mark goes in first so spreadsheet
			// programs detect that encoding.
			BufferedWriter csvWtrite = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
			
			csvWtrite.write("\uFEFF");
			// Header cells are joined by commas, with none after the last. They are left unquoted
			// here, unlike the data cells.
			for (int n = 0; n < dataColumns.size(); n++) {
				csvWtrite.write(dataColumns.get(n) + (n==(dataColumns.size()-1) ? "" : ","));
			}
			csvWtrite.newLine();
			// Each row from getMeasurementCsvLines is already a complete line of quoted cells, so
			// it only needs a line break after it.
			if (rows.size() > 0) {
				Iterator<String> iter = rows.iterator();
				while(iter.hasNext()) {
					String row = iter.next();
					csvWtrite.write(row);
					csvWtrite.newLine();
				}
			}
			csvWtrite.flush();
			csvWtrite.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A null file later keeps the files from being handed to the handler.
			file = null;
		}
		
		// The old diary export is located and removed the same way as the measurement file above.
		preFile = String.valueOf(PrefsUtils.getPreference(appContext, "SEND_CSV_DIARY_FILE", ""));
		if (preFile.length() > 0) {
			File f = new File(preFile);
			if (f.exists())
				f.delete();
		}

		File diaryFile = appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		if (!diaryFile.exists())
			diaryFile.mkdirs();
		diaryFile = new File(diaryFile, "Acme bg_diary.csv");
		if (diaryFile.exists()) {
			diaryFile.delete();
		}
		try {
			List<String> carbColumns = new ArrayList<String>();
			List<String> exerciseColumns = new ArrayList<String>();
			List<String> insulinColumns = new ArrayList<String>();
			List<String> medicationColumns = new ArrayList<String>();
			List<String> carbRows = new ArrayList<String>();
			List<String> exerciseRows = new ArrayList<String>();
			List<String> insulinRows = new ArrayList<String>();
			List<String> medicationRows = new ArrayList<String>();
			// Both helpers append to the empty lists passed in, one list per category. The header
			// and row lists of a category line up field for field.
			fillColumnHeaders(appContext, carbColumns, exerciseColumns, insulinColumns, medicationColumns);
			fillDiaryRows(appContext, carbRows, exerciseRows, insulinRows, medicationRows);
			
			BufferedWriter csvWtriteDiary = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(diaryFile), "UTF8"));
			csvWtriteDiary.write("\uFEFF");

			// Each pass writes one section: a title row, a header row, then that category's data
			// rows. The title and header rows are written even when the category has no entries.
			for (int n = 0; n < 4; n++) {
				String cateName = null;
				List<String> subColumns = new ArrayList<String>();
				List<String> subRows = new ArrayList<String>();

				// sections are written in the order insulin, carbs, exercise, medication
				switch (n) {
					case 0:
						cateName = appContext.getString(R.string.plan_insulin);
						subColumns.addAll(insulinColumns);
						subRows.addAll(insulinRows);
						break;
					case 1:
						cateName = appContext.getString(R.string.plan_carbs);
						subColumns.addAll(carbColumns);
						subRows.addAll(carbRows);
						break;
					case 2:
						cateName = appContext.getString(R.string.plan_exercise);
						subColumns.addAll(exerciseColumns);
						subRows.addAll(exerciseRows);
						break;
					default:
						cateName = appContext.getString(R.string.plan_medication);
						subColumns.addAll(medicationColumns);
						subRows.addAll(medicationRows);
						break;
				}

				// The title row is the quoted category name followed by padding commas, so it has
				// as many cells as the header. With 5 columns this writes one comma here, and the
				// loop adds commas for c = 1 to 3 and nothing for c = 4, giving 4 commas and 5
				// cells. With the 3 medication columns it gives 2 commas.
				csvWtriteDiary.write("\"" + cateName + "\",");
				for(int c = 1; c < subColumns.size(); c++) {
					csvWtriteDiary.write(c ==(subColumns.size()-1) ? "" : ",");
				}

				csvWtriteDiary.newLine();

				// Unlike the measurement header, these header cells are each wrapped in quotes.
				for (int col = 0; col < subColumns.size(); col++) {
					csvWtriteDiary.write("\"" + subColumns.get(col)+ "\"" + (col==(subColumns.size()-1) ? "" : ","));
				}
				csvWtriteDiary.newLine();

				if (subRows.size() > 0) {
					Iterator<String> iter = subRows.iterator();
					while(iter.hasNext()) {
						String row = iter.next();
						csvWtriteDiary.write(row);
						csvWtriteDiary.newLine();
					}
				}
			}

			// Two empty lines end the file after the medication section.
			csvWtriteDiary.newLine();
			csvWtriteDiary.newLine();
			csvWtriteDiary.flush();
			csvWtriteDiary.close();

		} catch (Exception e) {
			e.printStackTrace();
			diaryFile = null;
		}

		// If either file was set to null by its catch block, neither field is assigned. The
		// handler then only closes the dialog.
		if (file != null && diaryFile != null) {
			handler.measurementFile = file;
			handler.diaryFile = diaryFile;
			// Both files wrote: the handler shares them. It is told in any case, so a failure
			// still closes the progress dialog.
		}
		// EmailSendHandler.handleMessage does not read the message's what value, so -1 serves only
		// to trigger it.
		handler.sendEmptyMessage(-1);
	}


	/**
	 * Returns the five header cells matching the five cells of each getMeasurementCsvLines line:
	 * date, time, glucose, period and note. The glucose cell shows the unit in parentheses. The
	 * mg/dL label is used when GlucoseUnit.isSame matches the stored unit to 1, and the mmol/L
	 * label otherwise.
	 */
	public static List<String> getMeasurementHeader(Context appContext) {
		int unit = NetworkUtils.getGlucoseUnit(appContext);
		String stringUnit = "";
		if (GlucoseUnit.isSame(unit, 1)) {
			stringUnit = appContext.getResources().getString(R.string.mg_dl);
		}else {
			stringUnit = appContext.getResources().getString(R.string.mmol_l);
		}
		List<String> result = new ArrayList<String>();
		result.add(appContext.getResources().getString(R.string.plan_date));
		result.add(appContext.getResources().getString(R.string.plan_time));
		result.add(appContext.getResources().getString(R.string.record_list_title_glucose) + "(" + stringUnit + ")");
		result.add(appContext.getResources().getString(R.string.record_list_title_period));
		result.add(appContext.getResources().getString(R.string.record_list_title_note));
		return result;
	}

	/**
	 * Appends to the caller's lists without clearing them. Every list starts with date and time
	 * and ends with note. Carbs get 4 cells, exercise and insulin get 5, and medication gets 3,
	 * matching the cells fillDiaryRows writes for each category.
	 */
	public static void fillColumnHeaders(Context appContext, List<String> carbDataColumns,
											 List<String> exerciseDataColumns, List<String> insulinDataColumns, List<String> medicationDataColumns) {

		carbDataColumns.add(appContext.getResources().getString(R.string.plan_date));
		carbDataColumns.add(appContext.getResources().getString(R.string.plan_time));
		carbDataColumns.add(appContext.getResources().getString(R.string.plan_carbs) + "(" + appContext.getResources().getString(R.string.plan_unit) + ")");
		carbDataColumns.add(appContext.getResources().getString(R.string.record_list_title_note));

		exerciseDataColumns.add(appContext.getResources().getString(R.string.plan_date));
		exerciseDataColumns.add(appContext.getResources().getString(R.string.plan_time));
		exerciseDataColumns.add(appContext.getResources().getString(R.string.plan_intensity));
		exerciseDataColumns.add(appContext.getResources().getString(R.string.plan_duration) + "(" + appContext.getResources().getString(R.string.plan_min) + ")");
		exerciseDataColumns.add(appContext.getResources().getString(R.string.record_list_title_note));

		insulinDataColumns.add(appContext.getResources().getString(R.string.plan_date));
		insulinDataColumns.add(appContext.getResources().getString(R.string.plan_time));
		insulinDataColumns.add(appContext.getResources().getString(R.string.plan_type));
		insulinDataColumns.add(appContext.getResources().getString(R.string.plan_dosage) + "(" + appContext.getResources().getString(R.string.plan_unit) + ")");
		insulinDataColumns.add(appContext.getResources().getString(R.string.record_list_title_note));

		medicationDataColumns.add(appContext.getResources().getString(R.string.plan_date));
		medicationDataColumns.add(appContext.getResources().getString(R.string.plan_time));
		medicationDataColumns.add(appContext.getResources().getString(R.string.record_list_title_note));
	}

	/** A value for a quoted CSV field: each quote inside it is doubled. */
	public static String escapeQuotes(String value) {
		// For example, a note reading 5" tall becomes 5"" tall, which a CSV reader turns back into
		// 5" tall inside the surrounding quotes.
		return value.replace("\"", "\"\"");
	}

	/**
	 * Accepts a comma or a point as the decimal mark, so "2,5" and "2.5" both parse to 2.5 before
	 * MathUtils.formatDecimal formats the number. Any failure, including a null or non-numeric
	 * value, returns the input as it was.
	 */
	public static String formatDecimalString(Context context, String value) {
		try {
			float num = Float.valueOf(value.replace(",", "."));
			return MathUtils.formatDecimal(context, num);
		} catch (Exception e) {
			e.getMessage();
			return value;
		}
	}

	/**
	 * Rows are sorted into the four lists by entry category; each field is quoted, and quotes
	 * inside a note are doubled.
	 */
	public static void fillDiaryRows(Context appContext, List<String> carbRows, List<String> exerciseRows, List<String> insulinRows, List<String> medicationRows) {
		TdLinkDbHelper phmsDbHelper = TdLinkDbHelper.getInstance(appContext);
		SQLiteDatabase db = phmsDbHelper.getWritableDatabase();
		DiaryStore dao = new DiaryStore(db);
		// The default is a Boolean, so getPreference reads a boolean. The round trip through a
		// string turns it into a primitive flag for the store's query.
		boolean isDemoData = Boolean.valueOf(PrefsUtils.getPreference(appContext, "DEMO_MODE", Boolean.FALSE).toString());

		List<DiaryEntry> entries = dao.getEntries(null, isDemoData);
		if (entries.size() > 0) {
			Iterator<DiaryEntry> iter = entries.iterator();

			while (iter.hasNext()) {
				DiaryEntry entry = iter.next();
				// Each row is built as "cell","cell",…,"note". The opening quote goes on before
				// the date, and the closing quote is appended with the note in every branch.
				StringBuilder row = new StringBuilder();

				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(entry.diaryDate);

				Locale loc = appContext.getResources().getConfiguration().locale;
				Date d = c.getTime();
				// The date is formatted for the device's current locale, and the time follows in
				// its own cell.
				row.append("\"" + DateUtils.createLocalDateFormat(appContext, loc, d, false, false).format(d));
				row.append("\",\"");
				row.append(DateUtils.formatTime(appContext, c.getTime()));
				row.append("\",\"");

				// category: 0 carbs, 1 exercise, 2 insulin, anything else medication
				switch (entry.planCategory) {
					case 2:
						// insulinType is used directly as an index into the insulin type names, so
						// it must lie within that array.
						row.append(appContext.getResources().getStringArray(R.array.isulin_type)[entry.insulinType]);
						row.append("\",\"");
						// The dosage is written as stored, without going through
						// formatDecimalString.
						row.append(entry.dosage);
						row.append("\",\"");
						row.append(escapeQuotes(String.valueOf(entry.note)) + "\"");
						insulinRows.add(row.toString());
						break;
					case 0:
						// An empty carbs value gives an empty cell instead of being parsed.
						row.append((TextUtils.isEmpty(entry.carbs) ? "" : formatDecimalString(appContext, entry.carbs)));
						row.append("\",\"");
						row.append(escapeQuotes(String.valueOf(entry.note)) + "\"");
						carbRows.add(row.toString());
						break;
					case 1:
						String intensity = null;
						// Intensity 0 is light and 1 is medium; any other value is written as
						// heavy.
						switch (entry.intensity) {
							case 0:
								intensity = appContext.getString(R.string.plan_light);
								break;
							case 1:
								intensity = appContext.getString(R.string.plan_medium);
								break;
							default:
								intensity = appContext.getString(R.string.plan_heavy);
								break;
						}
						row.append(intensity);
						row.append("\",\"");
						// The duration is reformatted as a decimal when it parses, and otherwise
						// written as stored.
						row.append(formatDecimalString(appContext, entry.duration));
						row.append("\",\"");
						row.append(escapeQuotes(String.valueOf(entry.note)) + "\"");
						exerciseRows.add(row.toString());
						break;
					default:
						row.append(escapeQuotes(String.valueOf(entry.note)) + "\"");
						medicationRows.add(row.toString());
						break;
				}
			}
		}
	}

	/**
	 * Builds one quoted line per glucose record, with five cells that match getMeasurementHeader.
	 * All records are read in a single page, each is copied into an ExportRow for its id, date,
	 * value and meal slot, and then each row's full record is fetched again by id to get its
	 * period.
	 */
	public static List<String> getMeasurementCsvLines(Context appContext) {
		int unit = NetworkUtils.getGlucoseUnit(appContext);
		String stringUnit = "";
		if (GlucoseUnit.isSame(unit, 1)) {
			stringUnit = appContext.getResources().getString(R.string.mg_dl);
		}else {
			stringUnit = appContext.getResources().getString(R.string.mmol_l);
		}

		List<String> result = new ArrayList<String>();
		
		TdLinkDbHelper phmsDbHelper = TdLinkDbHelper.getInstance(appContext);
		SQLiteDatabase db = phmsDbHelper.getWritableDatabase();
		// The same demo flag goes to both the repository and every query below, so counts and
		// records come from the same data set.
		boolean isDemoData = Boolean.valueOf(PrefsUtils.getPreference(appContext, "DEMO_MODE", Boolean.FALSE).toString());
		RecordRepository records = RecordRepository.getInstance(db, isDemoData);

		String[] timeSegs = appContext.getResources().getStringArray(R.array.time_segment);
		
		// The total count is used as the page size with an offset of 0, so one call returns every
		// record, ordered by _id.
		int allCount = records.countRecords(1, isDemoData);
		List<MedicalRecord> list = records.recordDao.listRecordsPaged(1 + "", 0 + "", allCount + "", "_id", isDemoData);
		
		List<ExportRow> objList = new ArrayList<ExportRow>();

		for (MedicalRecord subList : list) {
			ExportRow exportRow = new ExportRow();
			exportRow.id = subList.id;
			exportRow.date = new Date(subList.dateTime);
			exportRow.value = subList.value1;
			exportRow.period = NetworkUtils.toMealSlot((int)subList.measureSlot);
			objList.add(exportRow);
		}
		
		Iterator<ExportRow> iter = objList.iterator();
		
		while (iter.hasNext()) {
			ExportRow row = iter.next();
			StringBuilder line = new StringBuilder();
			int _id = row.id;
			MedicalRecord record = records.getRecord(_id, isDemoData);
			
			// A stored slot of 0 is replaced by one derived from the record through
			// NetworkUtils.resolveSlot and ValueMappers.normalizeLevel.
			int p = record.measureSlot;
			if(p==0) {
				p = ValueMappers.normalizeLevel(NetworkUtils.resolveSlot(record, appContext));
			}
			// Time segment names are indexed from slot 2, so slot 2 maps to index 0 and slot 5 to
			// index 3.
			int periodIndex = p-2;
			
			Locale loc = appContext.getResources().getConfiguration().locale;
			Date date = row.date;
			line.append("\"" + DateUtils.createLocalDateFormat(appContext, loc, date, false, false).format(date));
			line.append("\",\"");
			line.append(DateUtils.formatTime(appContext, row.date));
			line.append("\",\"");

			double gl = row.value;
			String glStr = "";

			int range = NetworkUtils.getGlucoseUnit(appContext);
			// These limits are checked on the raw stored value, before any unit conversion. A
			// value of 650 writes the high label and 19.5 writes the low label, whatever the
			// display unit.
			if (gl > 600) {
				glStr = appContext.getResources().getString(R.string.record_high);
			}
			else if (gl < 20) {
				glStr = appContext.getResources().getString(R.string.record_low);
			}
			else {
				// Ordinal 0 formats the stored value with no decimals. Ordinal 1 converts it with
				// NetworkUtils.toMmol first and keeps one decimal. Any other ordinal leaves the
				// glucose cell empty.
				switch (GlucoseUnit.ordinal(range)) {
					case 0:
						glStr = MathUtils.formatNumber(gl, "###");
						break;
					case 1:
						glStr = MathUtils.formatNumber(NetworkUtils.toMmol(gl), "#0.0");
						break;
				}
			}

			line.append(glStr);
			line.append("\",\"");

			line.append(timeSegs[periodIndex]);
			line.append("\",\"");
			// The note cell is the repository's preview for the row's id, and the appended quote
			// closes the line.
			line.append(records.buildNotePreview(row.id, isDemoData));
			line.append("\"");
			
			result.add(line.toString());
		}
		
		return result;
	}

}
