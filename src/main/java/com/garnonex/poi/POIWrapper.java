/*
 * Wraps Apache POI operations that fill spreadsheet templates: it opens .xls or .xlsx workbooks
 * chosen by a version string, reads configuration sheets into maps, and writes values into report
 * sheets. Configuration sheets are read by loadParamCfgs, loadDataCfgs and loadCommonCfgs. Their
 * results feed pushParams, which replaces ##key## placeholders, and the pushData overloads, which
 * fill rows from lists of maps. Many helpers catch and log exceptions through
 * convertExceptionToString and carry on, while readExcelFile and writeToExcelFile log and rethrow.
 * Sheet utilities hide and remove sheets, shift rows and re-evaluate formulas before the workbook
 * is written.
 */
package com.garnonex.poi;

import com.garnonex.report.ReportDataConfigEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Shared through getInstance; it has no instance fields, so every method works only on the
 * workbook, sheet and maps passed to it.
 */
public class POIWrapper {
	private static Logger log = Logger.getLogger(POIWrapper.class);
	private static POIWrapper instance = null;

	public static final String EXCEL_VERSION_2003 = "2003";
	public static final String EXCEL_VERSION_2007_OR_HIGHER = "2007";
	public static final String EXCEL_XLS_EXTENSION = ".xls";
	public static final String EXCEL_XLSX_EXTENSION = ".xlsx";
	public static final String DATA_CFGS_START_DATA_KEY = "startData";
	public static final String DATA_CFGS_ROW_TEMPLATE_IDX = "rowTemplateIdx";
	public static final String DATA_CFGS_KEY = "dataCfgs";
	/**
	 * Prefix and suffix are public and non-final, so changing them alters the placeholder
	 * pushParams looks for in every later call; with the defaults, key total is matched as
	 * ##total##.
	 */
	public static String paramKeyPrefix = "##";
	public static String paramKeySuffix = "##";

	/**
	 * Key that, in the row-template pushData overload, makes a column receive a running 1-based
	 * counter instead of a value from the data map.
	 */
	public static final String CELL_DATA_AUTO_INCREMENT = "auto-increment";
	public static final String CELL_DATA_TYPE_STRING = "String";
	public static final String CELL_DATA_TYPE_DOUBLE = "Double";
	public static final String CELL_DATA_TYPE_FORMULA = "Formula";
	/**
	 * Masks replaced inside Formula-typed values by the nine-argument pushData: ##rowIdx## with
	 * the 1-based number of the row being written, and the other two with the start and end
	 * numbers passed in.
	 */
	public static final String ROW_IDX_FORMULA_MASK = "##rowIdx##";
	public static final String START_ROW_IDX_FORMULA_MASK = "##startRowIdx##";
	public static final String END_ROW_IDX_FORMULA_MASK = "##endRowIdx##";


	private POIWrapper() {
	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static POIWrapper getInstance() {
		if ( null == instance ) {
			instance = new POIWrapper();
		}
		return instance;
	}

	/**
	 * Get Excel File Extension
	 *
	 * @param excelVersion
	 * @return
	 */
	public static String getExcelFileExtension( String excelVersion ) {
		// Unknown version strings fall through the switch and yield an empty extension; a null
		// version throws NullPointerException, because a switch on a String dereferences it.
		String fileExtension = "";
		switch ( excelVersion ) {
			case EXCEL_VERSION_2003:
				fileExtension = EXCEL_XLS_EXTENSION;
				break;
			case EXCEL_VERSION_2007_OR_HIGHER:
				fileExtension = EXCEL_XLSX_EXTENSION;
				break;
		}

		return fileExtension;
	}

	/**
	 * Read Excel File and return Workbook object
	 *
	 * @param filePath
	 * @param version
	 * @return
	 * @throws IOException
	 */
	public Workbook readExcelFile( String filePath, String version ) throws IOException {
		Workbook workbook = null;

		// try-with-resources closes the file stream after the workbook constructor has consumed
		// it, including when parsing fails.
		try ( FileInputStream fis = new FileInputStream( new File( filePath ) ) ) {

			// Only the 2003 and 2007 constants pick a format; any other string leaves workbook
			// null and the method returns null.
			switch ( version ) {
				case EXCEL_VERSION_2003:
					workbook = new HSSFWorkbook( fis );
					break;
				case EXCEL_VERSION_2007_OR_HIGHER:
					workbook = new XSSFWorkbook( fis );
					break;
			}

			return workbook;
		} catch ( Exception ex ) {
			ex.printStackTrace();
			log.error( convertExceptionToString( ex ) );
			// The catch parameter is effectively final, so this precise rethrow still fits the
			// IOException declaration while keeping the failure visible to the caller.
			throw ex;

		}
	}

	/**
	 * Read Excel File and return Workbook object
	 *
	 * @param is
	 * @param version
	 * @return
	 * @throws IOException
	 */
	public Workbook readExcelFile( InputStream is, String version ) throws IOException {
		// This method does not close the stream itself; the caller keeps it.
		Workbook workbook = null;
		try {
			switch ( version ) {
				case EXCEL_VERSION_2003:
					workbook = new HSSFWorkbook( is );
					break;
				case EXCEL_VERSION_2007_OR_HIGHER:
					workbook = new XSSFWorkbook( is );
					break;
			}

			return workbook;
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
			throw ex;
		}
	}

	/**
	 * Write data to excel file
	 *
	 * @param wb
	 * @param filePath
	 * @throws IOException
	 */
	public void writeToExcelFile( Workbook wb, String filePath ) throws IOException {
		// FileOutputStream creates or truncates the file at filePath before the workbook is
		// written into it.
		try ( FileOutputStream fos = new FileOutputStream( new File( filePath ) ) ) {
			wb.write( fos );

		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
			throw ex;
		}
	}

	/**
	 * removeSheet
	 *
	 * @param wb
	 * @param sheetName
	 */
	public void removeSheet( Workbook wb, String sheetName ) {
		try {
			// getSheetIndex gives -1 for an unknown name; any exception from the removal is only
			// logged, and the workbook is left as it was.
			int sheetIdx = wb.getSheetIndex( sheetName );
			wb.removeSheetAt( sheetIdx );
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}
	}

	/**
	 * removeSheet
	 *
	 * @param wb
	 * @param idx
	 */
	public void removeSheet( Workbook wb, int idx ) {
		try {
			wb.removeSheetAt( idx );
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}
	}

	/**
	 * hideSheet
	 *
	 * @param wb
	 * @param sheetName
	 */
	public void hideSheet( Workbook wb, String sheetName ) {
		try {
			wb.setSheetHidden( wb.getSheetIndex( sheetName ), true );

		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}
	}

	/**
	 * hideSheet
	 *
	 * @param wb
	 * @param idx
	 */
	public void hideSheet( Workbook wb, int idx ) {
		try {
			wb.setSheetHidden( idx, true );

		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}
	}

	/**
	 * Returns names, not indexes, of every sheet whose position is absent from
	 * exceptedSheetIndexes. Names are returned because removing a sheet renumbers the sheets after
	 * it. Example: sheets A, B, C with list [1] give [A, C].
	 */
	private List<String> getExceptedSheetNames( Workbook wb, List<Integer> exceptedSheetIndexes ) {
		List<String> ret = new ArrayList<String>();
		for ( int sheetNum = 0; sheetNum < wb.getNumberOfSheets(); sheetNum++ ) {
			if ( !exceptedSheetIndexes.contains( sheetNum ) ) {
				ret.add( wb.getSheetAt( sheetNum ).getSheetName() );
			}
		}
		return ret;
	}

	/**
	 * removeAllSheet
	 *
	 * @param wb
	 * @param notRemovedSheets
	 */
	public void removeAllSheets( Workbook wb, List<Integer> notRemovedSheets ) {
		// Names are collected before any removal, so the loop is unaffected by index shifts: after
		// A is removed, C moves to index 1 but is still found by name.
		List<String> sheetsToRemove = getExceptedSheetNames( wb, notRemovedSheets );
		for ( String sheetToRemove : sheetsToRemove ) {
			removeSheet( wb, sheetToRemove );
		}
	}

	/**
	 * hideAllSheet
	 *
	 * @param wb
	 * @param notHiddenSheets
	 */
	public void hideAllSheets( Workbook wb, List<Integer> notHiddenSheets ) {
		// Uses the same name-based selection as removeAllSheets.
		List<String> sheetsToHide = getExceptedSheetNames( wb, notHiddenSheets );
		for ( String sheetToHide : sheetsToHide ) {
			hideSheet( wb, sheetToHide );
		}
	}

	/**
	 * Update all formula cell values
	 *
	 * @param wb
	 */
	public void updateFormula( Workbook wb ) {

		// getNumberOfSheets is re-read on each pass, and the two-argument overload creates a new
		// evaluator for each sheet.
		for ( int sheetNum = 0; sheetNum < wb.getNumberOfSheets(); sheetNum++ ) {
			Sheet sheet = wb.getSheetAt( sheetNum );
			updateFormula( wb, sheet );
		}
	}

	/**
	 * Update all formula cell values
	 *
	 * @param wb
	 * @param sheet
	 */
	@SuppressWarnings( "deprecation" )
	public void updateFormula( Workbook wb, Sheet sheet ) {
		// Only formula cells are evaluated. evaluateFormulaCell keeps the formula and stores the
		// computed result as its cached value, so readers that show cached results see current
		// numbers.
		FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
		for ( Row r : sheet ) {
			for ( Cell c : r ) {

				if ( c.getCellType() == Cell.CELL_TYPE_FORMULA ) {
					evaluator.evaluateFormulaCell( c );
				}
			}
		}
	}

	public String getStringCellValue( Sheet sheet, int rowIdx, int cellIdx ) {
		// getRow returns null for a row that was never created; the null row then fails inside the
		// Row overload and yields an empty string.
		Row row = sheet.getRow( rowIdx );
		return getStringCellValue( row, cellIdx );
	}

	/**
	 * Get value of string excel cell
	 *
	 * @param row
	 * @param cellIdx
	 * @return return empty if can't get value of cell
	 */
	public String getStringCellValue( Row row, int cellIdx ) {

		String val = "";

		try {
			// CREATE_NULL_AS_BLANK gives a blank cell, whose string value is empty, instead of
			// null for a missing cell. A numeric cell makes getStringCellValue throw, which is
			// logged and also yields an empty string.
			Cell cell = row.getCell( cellIdx, Row.CREATE_NULL_AS_BLANK );
			val = cell.getStringCellValue();
		} catch ( Exception ex ) {
			val = "";
			log.error( convertExceptionToString( ex ) );
		}

		return val;
	}

	/**
	 * Load cell paramData map.
	 *
	 * @param wb
	 * @param sheetIdx
	 * @return
	 */
	public Map<Integer, Map<Integer, List<String>>> loadParamCfgs( Workbook wb, int sheetIdx ) {
		// The result maps target row index to column index to the list of parameter keys for that
		// cell.
		Map<Integer, Map<Integer, List<String>>> cfgs = new HashMap<Integer, Map<Integer, List<String>>>();

		try {
			Sheet sheet = wb.getSheetAt( sheetIdx );

			Map<Integer, List<String>> rowMap;
			List<String> colParams;

			Integer rowIdx = 0;
			Integer cellIdx = 0;
			String paramKey = "";

			// Each config row is read as three text cells: target row, target column and parameter
			// key. Example: a row holding '4', '2', 'total' adds 'total' under row 4, column 2.
			// Rows whose first two cells are not numeric text, including header rows and cells
			// stored as numbers, fail parseInt and are skipped after logging.
			for ( Row row : sheet ) {
				try {
					rowIdx = Integer.parseInt( getStringCellValue( row, 0 ) );
					cellIdx = Integer.parseInt( getStringCellValue( row, 1 ) );
					paramKey = getStringCellValue( row, 2 );
					rowMap = null;
					// Row maps and column lists are created on first use, so several config rows
					// for the same cell add their keys in sheet order; duplicate keys are kept.
					if ( cfgs.containsKey( rowIdx ) ) {
						rowMap = cfgs.get( rowIdx );
					} else {
						rowMap = new HashMap<Integer, List<String>>();
						cfgs.put( rowIdx, rowMap );
					}

					colParams = null;
					if ( rowMap.containsKey( cellIdx ) ) {
						colParams = rowMap.get( cellIdx );
					} else {
						colParams = new ArrayList<String>();
						rowMap.put( cellIdx, colParams );
					}

					colParams.add( paramKey );

				} catch ( Exception ex ) {
					log.error( convertExceptionToString( ex ) );
				}
			}
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}

		return cfgs;

	}

	/**
	 * Push params into sheet
	 *
	 * @param wb
	 * @param sheetIdx
	 * @param paramCfgs
	 * @param params
	 */
	public void pushParams( Workbook wb, int sheetIdx, Map<Integer, Map<Integer, List<String>>> paramCfgs, Map<String, Object> params ) {
		Sheet sheet = wb.getSheetAt( sheetIdx );
		Integer rowIdx = 0;
		Row row;
		Map<Integer, List<String>> colsMap;
		String cellValue;
		int cellIdx;
		List<String> cellParams;

		// Rows absent from the sheet are skipped, as are cells whose text is empty or that have no
		// keys.
		for ( Map.Entry<Integer, Map<Integer, List<String>>> rowEntry : paramCfgs.entrySet() ) {
			rowIdx = rowEntry.getKey();
			row = sheet.getRow( rowIdx );
			if ( row == null ) {
				continue;
			}
			colsMap = rowEntry.getValue();
			for ( Map.Entry<Integer, List<String>> colEntry : colsMap.entrySet() ) {
				cellIdx = colEntry.getKey();
				cellParams = colEntry.getValue();
				cellValue = getStringCellValue( row, cellIdx );

				if ( cellValue.isEmpty() || cellParams.isEmpty() ) {
					continue;
				}

				// Each key present in params replaces every occurrence of its placeholder in the
				// text built so far, so several placeholders in one cell are all substituted.
				// Example: '##a## of ##b##' with a=1 and b=5 becomes '1 of 5'. A null value in
				// params makes toString throw; that key is logged and skipped.
				for ( String cellParam : cellParams ) {
					try {
						if ( params.containsKey( cellParam ) ) {
							String value = params.get( cellParam ).toString();
							String placeholder = paramKeyPrefix + cellParam + paramKeySuffix;
							if ( cellValue.indexOf( placeholder ) != -1 ) {
								cellValue = cellValue.replace( placeholder, value );
							}
						}
					} catch ( Exception ex ) {
						log.error( convertExceptionToString( ex ) );
					}
				}

				boolean hasError = false;

				// If the substituted text parses as a double, the cell becomes numeric, so '1' is
				// stored as the number 1.0; otherwise the fallback below writes the text.
				try {
					row.getCell( cellIdx ).setCellValue( Double.parseDouble( cellValue ) );
				} catch ( Exception ex ) {
					hasError = true;
				}

				if ( hasError ) {
					try {
						row.getCell( cellIdx ).setCellValue( cellValue );
					} catch ( Exception ex ) {
					}
				}
			}

		}

	}

	/**
	 * Load data cell configurations
	 *
	 * @param wb
	 * @param sheetIdx
	 * @return
	 */
	public Map<String, Object> loadDataCfgs( Workbook wb, int sheetIdx ) {
		// The result mixes types: startData and rowTemplateIdx map to Integer and dataCfgs to a
		// List of ReportDataConfigEntity, so callers must cast by key.
		Map<String, Object> cfgs = new HashMap<String, Object>();

		try {
			Sheet sheet = wb.getSheetAt( sheetIdx );

			for ( Row row : sheet ) {
				try {

					String cell0Value = getStringCellValue( row, 0 );

					// Column 0 decides what a row means. The two keywords take an integer from
					// column 1. Anything else must be a column index, with the data key in column
					// 1 and the data type in column 2. Example: '3', 'amount', 'Double' adds an
					// entry for column 3.
					if ( DATA_CFGS_START_DATA_KEY.equals( cell0Value ) ) {
						// begin pulling data to row
						int startDataIdx = Integer.parseInt( getStringCellValue( row, 1 ) );
						cfgs.put( DATA_CFGS_START_DATA_KEY, startDataIdx );

					} else if ( DATA_CFGS_ROW_TEMPLATE_IDX.equals( cell0Value ) ) {

						int rowTemplateIdx = Integer.parseInt( getStringCellValue( row, 1 ) );
						cfgs.put( DATA_CFGS_ROW_TEMPLATE_IDX, rowTemplateIdx );
					} else {
						// Has data config.
						List<ReportDataConfigEntity> dataCfgs = null;

						if ( cfgs.containsKey( DATA_CFGS_KEY ) ) {
							dataCfgs = (List<ReportDataConfigEntity>) cfgs.get( DATA_CFGS_KEY );
						} else {
							dataCfgs = new ArrayList<ReportDataConfigEntity>();
							cfgs.put( DATA_CFGS_KEY, dataCfgs );
						}

						// get cell index
						int cellIdx = Integer.parseInt( cell0Value );
						String key = getStringCellValue( row, 1 );
						String dataType = getStringCellValue( row, 2 );

						ReportDataConfigEntity reportDataConfigEntity = new ReportDataConfigEntity();
						reportDataConfigEntity.setCellIdx( cellIdx );
						reportDataConfigEntity.setKey( key );
						reportDataConfigEntity.setDataType( dataType );
						dataCfgs.add( reportDataConfigEntity );
					}

				} catch ( Exception ex ) {
					log.error( convertExceptionToString( ex ) );
				}
			}
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}

		return cfgs;
	}

	/**
	 * Load common cfgs.
	 *
	 * @param wb
	 * @param sheetIdx
	 * @return
	 */
	public Map<String, String> loadCommonCfgs( Workbook wb, int sheetIdx ) {
		Map<String, String> cfgs = new HashMap<String, String>();

		try {
			Sheet sheet = wb.getSheetAt( sheetIdx );

			for ( Row row : sheet ) {
				try {
					String cell0Value = getStringCellValue( row, 0 );
					String cell1Value = getStringCellValue( row, 1 );

					// Rows where either cell is empty, non-text cells included, are ignored; a
					// repeated key keeps the last value read.
					if ( !cell0Value.isEmpty() && !cell1Value.isEmpty() ) {
						cfgs.put( cell0Value, cell1Value );
					}

				} catch ( Exception ex ) {
					log.error( convertExceptionToString( ex ) );
				}
			}
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}

		return cfgs;
	}

	/**
	 * Push data to Sheet.
	 *
	 * @param wb
	 * @param sheetIdx
	 * @param dataCfgs
	 * @param data
	 * @param startRow
	 * @param numOfData
	 * @param isRemoveOddRows
	 */
	public void pushData( Workbook wb, int sheetIdx, List<ReportDataConfigEntity> dataCfgs, List<Map<String, Object>> data, int startRow, int numOfData,
	                      boolean isRemoveOddRows ) {
		// Writes one data map into each existing row from startRow on. There is no catch here, so
		// a missing row makes row.getCell throw NullPointerException to the caller, and so does a
		// null value for a present key.
		Sheet sheet = wb.getSheetAt( sheetIdx );
		int rowNum = startRow;
		for ( Map<String, Object> dataItem : data ) {
			Row row = sheet.getRow( rowNum );
			for ( ReportDataConfigEntity dataCfg : dataCfgs ) {

				String key = dataCfg.getKey();

				if ( dataItem.containsKey( key ) ) {
					Cell cell = row.getCell( dataCfg.getCellIdx(), Row.CREATE_NULL_AS_BLANK );
					String dataType = dataCfg.getDataType();
					String cellValue = dataItem.get( key ).toString();

					// set value to cell
					switch ( dataType ) {
						case CELL_DATA_TYPE_STRING:
							cell.setCellValue( cellValue );
							break;
						case CELL_DATA_TYPE_DOUBLE:
							cell.setCellValue( Double.parseDouble( cellValue ) );
							break;
						default:
							cell.setCellValue( cellValue );
							break;
					}
				}

			}

			rowNum++;
		}

		// The trailing block runs only when fewer items than numOfData were written. It walks the
		// numOfData - data.size() template rows after the data, copies their cells outside the
		// data columns into a helper sheet named cachedSheet, and removes each row. It then shifts
		// the later rows by data.size() - numOfData and writes the copied cells back at their
		// recorded row indexes.
		if ( isRemoveOddRows ) {
			// check if unused rows need to be removed
			if ( data.size() < numOfData ) {

				Sheet cachedSheet = wb.createSheet( "cachedSheet" );

				List<Integer> dataCells = new ArrayList<Integer>();
				for ( ReportDataConfigEntity dataCfg : dataCfgs ) {
					dataCells.add( dataCfg.getCellIdx() );
				}

				Row row;
				Cell cell;
				int columnIdx;
				// cache all rows that need to be removed
				Map<Integer, List<Cell>> cachedRows = new HashMap<Integer, List<Cell>>();

				// Example: startRow 5, numOfData 10 and 7 items leave rowNum at 12. Rows 12 to 14
				// are cached and removed, rowNum ends at 15, and removeRows shifts rows 15 onward
				// up by 3.
				for ( int i = data.size(); i < numOfData; i++ ) {
					row = sheet.getRow( rowNum );
					cachedSheet.createRow( rowNum );

					for ( Iterator<Cell> cit = row.cellIterator(); cit.hasNext(); ) {

						cell = cit.next();
						columnIdx = cell.getColumnIndex();
						// Only cells outside the configured data columns are cached.
						if ( dataCells.contains( columnIdx ) ) {
							// do nothing
						} else {
							// cache cell
							POIWrapper.getInstance().createCachedCell( cachedSheet, cachedRows, cell );

						}
					}
					// The row is removed only after its cells have been cached.
					sheet.removeRow( row );
					rowNum++;
				}

				// remove all un-used row
				POIWrapper.getInstance().removeRows( sheet, rowNum, data.size() - numOfData );
				// Cached cells are written back at the row indexes recorded for them, with rows
				// created where needed.
				POIWrapper.getInstance().addCachedCell( sheet, cachedRows );

			}
		}

	}

	/**
	 * Copies a cell's style and string value into a new cell on the helper sheet at the same row
	 * and column, and records it under the source row index for addCachedCell. A numeric cell
	 * makes getStringCellValue throw, and neither this method nor pushData catches it.
	 */
	private void createCachedCell( Sheet cachedSheet, Map<Integer, List<Cell>> cachedRows, Cell cell ) {
		List<Cell> cachedCells = null;
		int rowIdx = cell.getRowIndex();
		if ( cachedRows.containsKey( rowIdx ) ) {
			cachedCells = cachedRows.get( rowIdx );
		} else {
			cachedCells = new ArrayList<Cell>();
			cachedRows.put( rowIdx, cachedCells );
		}

		Row cachedRow = cachedSheet.getRow( rowIdx );
		if ( null == cachedRow ) {
			cachedRow = cachedSheet.createRow( rowIdx );
		}
		Cell cachedCell = cachedRow.createCell( cell.getColumnIndex() );
		cachedCell.setCellStyle( cell.getCellStyle() );

		cachedCell.setCellValue( cell.getStringCellValue() );

		cachedCells.add( cachedCell );
	}

	/**
	 * Each cached cell is written as text, with its style, into the same row and column of the
	 * target sheet, creating the row and cell when absent. A failure on one cell is logged and the
	 * rest continue; HashMap order does not matter, since each cell has its own position.
	 */
	private void addCachedCell( Sheet sheet, Map<Integer, List<Cell>> cachedRows ) {
		Row row;

		int rowIdx;
		List<Cell> cachedCells;

		int cellColumnIdx;
		Cell cell;

		for ( Map.Entry<Integer, List<Cell>> entry : cachedRows.entrySet() ) {
			rowIdx = entry.getKey();
			cachedCells = entry.getValue();

			for ( Cell cachedCell : cachedCells ) {
				try {
					cellColumnIdx = cachedCell.getColumnIndex();
					row = sheet.getRow( rowIdx );
					if ( null == row ) {
						row = sheet.createRow( rowIdx );
					}
					cell = row.getCell( cellColumnIdx, Row.CREATE_NULL_AS_BLANK );
					cell.setCellValue( cachedCell.getStringCellValue() );
					cell.setCellStyle( cachedCell.getCellStyle() );
				} catch ( Exception ex ) {
					log.error( convertExceptionToString( ex ) );
				}
			}
		}
	}

	/**
	 * Push data into sheet
	 * @param wb
	 * @param sheetIdx
	 * @param dataCfgs
	 * @param data
	 * @param startRow
	 * @param rowTemplateIdx
	 */
	public void pushData( Workbook wb, int sheetIdx, List<ReportDataConfigEntity> dataCfgs, List<Map<String, Object>> data, int startRow, int rowTemplateIdx ) {
		// Each data item gets a newly created row from startRow on, and each configured column
		// takes its style from the template row at the same column. createRow replaces any row
		// already at that index, so earlier content there is lost.
		Sheet sheet = wb.getSheetAt( sheetIdx );
		Row rowTemplate = sheet.getRow( rowTemplateIdx );
		int rowNum = startRow;
		// One counter for the whole call, so auto-increment cells are numbered 1, 2, 3 in data
		// order. It rises once per auto-increment column per row, so two such columns in one row
		// get consecutive numbers.
		int autoIncrement = 0;
		for ( Map<String, Object> dataItem : data ) {

			Row newRow = sheet.createRow( rowNum );

			for ( ReportDataConfigEntity dataCfg : dataCfgs ) {

				try {
					int cellIdx = dataCfg.getCellIdx();
					Cell cell = newRow.createCell( cellIdx );
					// A null rowTemplate makes this throw; the catch below logs a warning, and the
					// cell stays created but without style or value.
					Cell cellTemplate = rowTemplate.getCell( cellIdx, Row.CREATE_NULL_AS_BLANK );

					// apply cell style from template
					cell.setCellStyle( cellTemplate.getCellStyle() );

					String key = dataCfg.getKey();

					// A null value becomes empty text; in the Double case that fails parseDouble
					// and is caught, leaving the cell blank with the template style.
					if ( dataItem.containsKey( key ) ) {
						String dataType = dataCfg.getDataType();
						String cellValue = "";
						if ( dataItem.get( key ) != null ) {
							cellValue = dataItem.get( key ).toString();
						}
						// set value to cell
						switch ( dataType ) {
							case CELL_DATA_TYPE_STRING:
								cell.setCellValue( cellValue );
								break;
							case CELL_DATA_TYPE_DOUBLE:
								cell.setCellValue( Double.parseDouble( cellValue ) );
								break;
							default:
								cell.setCellValue( cellValue );
								break;
						}
					} else {
						// check value for Generate fields
						if ( CELL_DATA_AUTO_INCREMENT.equals( key ) ) {
							autoIncrement++;
							cell.setCellValue( autoIncrement );
						}
					}

				} catch ( Exception ex ) {
					// Only the message is logged, at warn level, and the loop moves on to the next
					// column.
					log.warn( ex.getMessage() );
				}

			}

			rowNum++;
		}
	}

	/**
	 * remove n rows from index position
	 *
	 * @param sheet
	 * @param startRow
	 * @param n
	 */
	public void removeRows( Sheet sheet, int startRow, int n ) {
		try {
			// A negative n moves the rows from startRow to the last row up by |n|, over the rows
			// above; a positive n moves them down. Example: startRow 10 and n -2 move rows
			// 10..last to 8..last-2.
			sheet.shiftRows( startRow, sheet.getLastRowNum(), n );
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}
	}

	/**
	 * Delete row
	 *
	 * @param sheet
	 * @param rowIdx
	 */
	public void deleteRow( Sheet sheet, int rowIdx ) {
		try {
			// Removing a row leaves an empty gap, and the rows below keep their indexes, unlike
			// removeRow.
			Row row = sheet.getRow( rowIdx );
			if ( row != null ) {
				sheet.removeRow( row );
			}
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}
	}

	/**
	 * Remove Row
	 *
	 * @param sheet
	 * @param rowIdx
	 */
	public void removeRow( Sheet sheet, int rowIdx ) {
		try {
			// Moves every row below rowIdx up by one, so the row at rowIdx is overwritten and the
			// gap closes.
			sheet.shiftRows( rowIdx + 1, sheet.getLastRowNum(), -1 );
		} catch ( Exception ex ) {
			log.error( convertExceptionToString( ex ) );
		}
	}

	/**
	 * UpdateRangeFormula
	 *
	 * @param wb
	 * @param name
	 * @param formula
	 */
	public void updateRangeFormula( Workbook wb, String name, String formula ) {
		try {
			// getName returns null for an unknown name; the exception that follows is logged as a
			// warning and nothing changes.
			Name range = wb.getName( name );
			range.setRefersToFormula( formula );
		} catch ( Exception ex ) {
			log.warn( convertExceptionToString( ex ) );
		}
	}

	/**
	 * ConvertExceptionToString
	 *
	 * @param e
	 * @return
	 */
	public String convertExceptionToString( Exception e ) {

		// Builds the exception's toString followed by one stack frame per line; causes are not
		// included.
		StackTraceElement[] traces = e.getStackTrace();

		StringBuilder message = new StringBuilder();
		message.append( e.toString() + "\n" );

		for ( StackTraceElement element : traces ) {
			message.append( element ).append( "\n" );
		}

		return message.toString();
	}

	/**
	 * Returns the cell at rowIdx, columnIdx, creating a blank one in the row when it is missing;
	 * an absent row takes the exception path, logs a warning and returns null.
	 */
	public Cell readCellTemplate( Sheet templateSheet, List<Cell> cellTemplates, int rowIdx, int columnIdx ) {
		try {
			Row row = templateSheet.getRow( rowIdx );

			return row.getCell( columnIdx, Row.CREATE_NULL_AS_BLANK );
		} catch ( Exception ex ) {
			log.warn( convertExceptionToString( ex ) );
			return null;
		}

	}

	/**
	 * Appends the row mask to a column prefix, so 'B' gives 'B##rowIdx##', which the nine-argument
	 * pushData turns into B6 for output row index 5.
	 */
	public String getStrRowIdxFormula( String prefix ) {
		return prefix + ROW_IDX_FORMULA_MASK;
	}

	public String getStrStartRowIdxFormula( String prefix ) {
		return prefix + START_ROW_IDX_FORMULA_MASK;
	}

	public String getStrEndRowIdxFormula( String prefix ) {
		return prefix + END_ROW_IDX_FORMULA_MASK;
	}

	/**
	 * Example: 'C' and 'C' give 'C##startRowIdx##:C##endRowIdx##', a range whose masks pushData
	 * later replaces with the start and end numbers passed to it.
	 */
	public String getRowIdxToRowIdxFormulaMask( String from, String to ) {
		return getStrStartRowIdxFormula( from ) + ":" + getStrEndRowIdxFormula( to );
	}

	/**
	 * Push data into sheet
	 *
	 * @param wb
	 * @param sheetIdx
	 * @param dataCfgs
	 * @param data
	 * @param startRow
	 */
	public int pushData( Workbook wb, int sheetIdx, List<ReportDataConfigEntity> dataCfgs, List<Map<String, Object>> data, int startRow, int startColumn,
	                     List<Cell> cellTemplates, int startRowIdxFormula, int endRowIdxFormula ) {
		// Writes data items as new rows from startRow. Configured columns are placed left to right
		// from startColumn in list order, not at each config's own index; that index picks the
		// template cell from cellTemplates instead. Returns the index of the first row after the
		// written block, so an empty list returns startRow.
		Sheet sheet = wb.getSheetAt( sheetIdx );
		Row newRow;
		int rowNum = startRow;
		int colNum = startColumn;
		Cell cell;
		Cell cellTemplate;
		int cellIdx;
		ReportDataConfigEntity dataCfg;
		Map<String, Object> dataItem;
		String key;

		for ( int i = 0; i < data.size(); i++ ) {

			dataItem = data.get( i );
			newRow = sheet.createRow( rowNum );
			colNum = startColumn;
			for ( int j = 0; j < dataCfgs.size(); j++ ) {

				dataCfg = dataCfgs.get( j );
				cellIdx = dataCfg.getCellIdx();

				// Create New Cell
				cell = newRow.createCell( colNum, Cell.CELL_TYPE_BLANK );
				// cellTemplates needs an entry at every configured index; a missing one throws
				// IndexOutOfBoundsException, which is not caught here.
				cellTemplate = cellTemplates.get( cellIdx );

				// apply cell style from template
				cell.setCellStyle( cellTemplate.getCellStyle() );

				// set value from template
				cell.setCellValue( cellTemplate.getStringCellValue() );

				// set value from config
				key = dataCfg.getKey();

				// Template text and style are written first, so columns whose key is missing from
				// the item keep the template's text.
				if ( dataItem.containsKey( key ) ) {
					String dataType = dataCfg.getDataType();
					Object value = dataItem.get( key );
					String cellValue = "";
					if ( value != null ) {
						cellValue = value.toString();
					} else {
						// A null value switches the type to String, so empty text is written
						// instead of a parsed number or a formula.
						dataType = CELL_DATA_TYPE_STRING;
					}

					// set value to cell
					try {

						switch ( dataType ) {
							case CELL_DATA_TYPE_STRING:
								cell.setCellValue( cellValue );
								break;
							case CELL_DATA_TYPE_DOUBLE:
								// check null value or not
								if ( cellValue != null ) {
									cell.setCellValue( Double.parseDouble( cellValue ) );
								}
								break;
							case CELL_DATA_TYPE_FORMULA:
								// replace row index masks in the formula
								String rowIdx = String.valueOf( rowNum + 1 );
								// The row mask becomes a 1-based Excel row number. Example: rowNum
								// 5 and 'B##rowIdx##*C##rowIdx##' give 'B6*C6'. The start and end
								// masks take the given numbers as they are, with no +1.
								cellValue = cellValue.replace( ROW_IDX_FORMULA_MASK, rowIdx );
								cellValue = cellValue.replace( START_ROW_IDX_FORMULA_MASK, String.valueOf( startRowIdxFormula ) );
								cellValue = cellValue.replace( END_ROW_IDX_FORMULA_MASK, String.valueOf( endRowIdxFormula ) );

								if ( cellValue != null && cellValue != "" ) {
									// setCellFormula takes the text without a leading '='; an
									// invalid formula throws, and the catch below writes the text
									// as a plain value.
									cell.setCellFormula( cellValue );
								}
								break;
							default:
								cell.setCellValue( cellValue );
								break;
						}
					} catch ( Exception ex ) {
						// Any failed conversion, such as non-numeric text in a Double column,
						// leaves the text in the cell.
						cell.setCellValue( cellValue );
					}
				}

				colNum++;
			}

			rowNum++;
		}

		return rowNum;
	}

	/**
	 * Read cell from templateIndex.
	 *
	 * @param templateSheet
	 * @param rowIdx
	 * @param columnIdx
	 * @return
	 */
	public Cell readCellTemplate( Sheet templateSheet, int rowIdx, int columnIdx ) {
		// Returns the cell at rowIdx, columnIdx, creating a blank one in the row when it is
		// missing; an absent row logs a warning and returns null.
		try {
			Row row = templateSheet.getRow( rowIdx );

			return row.getCell( columnIdx, Row.CREATE_NULL_AS_BLANK );
		} catch ( Exception ex ) {
			log.warn( convertExceptionToString( ex ) );
			return null;
		}

	}

}
