/*
 * Appends one row of strings to a CSV file via a lazily created shared instance, creating the
 * directory and file when absent. A new file first gets a fixed header row, so later calls append
 * data rows only.
 */
package com.calvavik.client.obd.io;

import android.util.Log;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileWriter;

/**
 * @remark csv
 */
public class CSVWriterUtils {
	private volatile static CSVWriterUtils writerUtils;
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public synchronized static CSVWriterUtils getInstance() {
		if (writerUtils == null) {
			writerUtils = new CSVWriterUtils();
		}
		return writerUtils;
	}

	private CSVWriterUtils() {
	}

	/**
	 * 写入到CSV文件
	 */
	public boolean writerFromString(String path_name, String file_name,
			String[] forsave) {
		boolean result = false;
		File path = new File(path_name);
		// If the directory is absent and cannot be made, this returns false.
		if (path.exists() || path.mkdirs()) {
			CsvWriter wr = null;
			File file = new File(path, file_name);
			try {
				if (!file.exists()) {
					file.createNewFile();
					String[] title = new String[] { // 此行将作为导出数据Excel头部的第一行信息
							"车速(km/h)", "瞬时油耗(km/L)", "时间", "纬度", "经度",
							"海拔", "ENGINE_RUNTIME", "ENGINE_COOLANT_TEMP",
							"AIR_INTAKE_TEMP", "MAF", "FUEL_LEVEL",
							"THROTTLE_POS", "FUEL_TYPE", "TIMING_ADVANCE",
							"Long Term Fuel Trim Bank 1", "ENGINE_LOAD",
							"AIR_FUEL_RATIO", "ENGINE_OIL_TEMP",
							"BAROMETRIC_PRESSURE", "FUEL_PRESSURE",
							"FUEL_RAIL_PRESSURE",
							"INTAKE_MANIFOLD_PRESSURE", "AMBIENT_AIR_TEMP",
							"CONTROL_MODULE_VOLTAGE", "EQUIV RATIO",
							"DISTANCE_TRAVELED_MIL_ON", "DTC_NUMBER",
							"TROUBLE_CODES" };// header
					// Append mode keeps existing rows and adds each record at the end.
					wr = new CsvWriter(new FileWriter(file, true), ',');
					wr.writeRecord(title, true);
				}
				// Only opened here when no header was written, so one writer serves both rows.
				if (wr == null)
					wr = new CsvWriter(new FileWriter(file, true), ',');
				wr.writeRecord(forsave, true);
				wr.flush();
				wr.close();
				result = true;
			} catch (Exception e) {
				Log.e("TAG", "Exception-->" + e.getMessage());
			} finally {
				if (wr != null)
					wr.close();
			}
		}
		return result;
	}
}
