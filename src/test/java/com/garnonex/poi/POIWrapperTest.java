/*
 * Unit tests for the POIWrapper singleton, each building a small HSSF or XSSF workbook in memory
 * (or through a temporary file) and checking the cells, sheets or configs left afterwards. They
 * cover file extensions, reading and writing, removing and hiding sheets, formula recalculation,
 * placeholder params, loading param, data and common configs from sheets, pushing data rows,
 * shifting rows and updating named ranges. The static helpers only build fixtures and read
 * results; data configs are loaded through the wrapper itself, so those tests depend on
 * loadDataCfgs.
 */
package com.garnonex.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garnonex.report.ReportDataConfigEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

@SuppressWarnings( "deprecation" )
public class POIWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final POIWrapper wrapper = POIWrapper.getInstance();

	/**
	 * Writes text cells into a row, from column 0 on, creating the row when missing.
	 */
	private static Row put( Sheet sheet, int rowIdx, String... values ) {
		// Reuses an existing row so a test can add cells to a row written earlier.
		Row row = sheet.getRow( rowIdx );
		if ( null == row ) {
			row = sheet.createRow( rowIdx );
		}
		for ( int i = 0; i < values.length; i++ ) {
			// A null value leaves that column without a cell, which lets a row start its text at a
			// later column.
			if ( null != values[i] ) {
				row.createCell( i ).setCellValue( values[i] );
			}
		}
		return row;
	}

	/**
	 * Takes alternating key and value arguments, so ("name", "A", "amount", 10) gives two entries;
	 * an odd count fails on keyValues[i + 1].
	 */
	private static Map<String, Object> item( Object... keyValues ) {
		Map<String, Object> item = new HashMap<String, Object>();
		for ( int i = 0; i < keyValues.length; i += 2 ) {
			item.put( (String) keyValues[i], keyValues[i + 1] );
		}
		return item;
	}

	@SuppressWarnings( "unchecked" )
	private List<ReportDataConfigEntity> dataCfgs( Workbook wb, String[]... rows ) {
		// Names the sheet after the current sheet count, so repeated calls on one workbook get
		// distinct names. Each row is a cell index, key and data type, parsed by the wrapper.
		Sheet sheet = wb.createSheet( "dataCfg" + wb.getNumberOfSheets() );
		for ( int i = 0; i < rows.length; i++ ) {
			put( sheet, i, rows[i] );
		}
		return (List<ReportDataConfigEntity>) wrapper.loadDataCfgs( wb, wb.getSheetIndex( sheet ) ).get( POIWrapper.DATA_CFGS_KEY );
	}

	private static Cell cell( Sheet sheet, int rowIdx, int cellIdx ) {
		return sheet.getRow( rowIdx ).getCell( cellIdx );
	}

	private static List<String> sheetNames( Workbook wb ) {
		List<String> names = new ArrayList<String>();
		for ( Sheet sheet : wb ) {
			names.add( sheet.getSheetName() );
		}
		return names;
	}

	private static List<Boolean> hiddenFlags( Workbook wb ) {
		List<Boolean> flags = new ArrayList<Boolean>();
		for ( int i = 0; i < wb.getNumberOfSheets(); i++ ) {
			flags.add( wb.isSheetHidden( i ) );
		}
		return flags;
	}

	private static CellStyle filledStyle( Workbook wb ) {
		CellStyle style = wb.createCellStyle();
		style.setFillForegroundColor( IndexedColors.YELLOW.getIndex() );
		style.setFillPattern( CellStyle.SOLID_FOREGROUND );
		return style;
	}

	/**
	 * Uses HSSF because these sheet tests need only names and visibility.
	 */
	private static Workbook sheets( String... names ) {
		Workbook wb = new HSSFWorkbook();
		for ( String name : names ) {
			wb.createSheet( name );
		}
		return wb;
	}

	@Test
	public void fileExtensionForVersion() {
		assertEquals( ".xls", POIWrapper.getExcelFileExtension( POIWrapper.EXCEL_VERSION_2003 ) );
		assertEquals( ".xlsx", POIWrapper.getExcelFileExtension( POIWrapper.EXCEL_VERSION_2007_OR_HIGHER ) );
		// A version string the wrapper does not know gives an empty extension.
		assertEquals( "", POIWrapper.getExcelFileExtension( "1997" ) );
	}

	@Test
	public void readWorkbookFromPathAndStream() throws IOException {
		// Runs the same checks for the .xls and the .xlsx format, matching the version string to
		// the source class.
		for ( Workbook source : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() } ) {
			String version = source instanceof HSSFWorkbook ? POIWrapper.EXCEL_VERSION_2003 : POIWrapper.EXCEL_VERSION_2007_OR_HIGHER;
			put( source.createSheet( "report" ), 0, "hello" );
			File file = tmp.newFile( "in" + POIWrapper.getExcelFileExtension( version ) );
			try ( OutputStream os = new FileOutputStream( file ) ) {
				source.write( os );
			}

			Workbook fromPath = wrapper.readExcelFile( file.getPath(), version );
			assertEquals( source.getClass(), fromPath.getClass() );
			assertEquals( "hello", wrapper.getStringCellValue( fromPath.getSheet( "report" ), 0, 0 ) );
			try ( InputStream is = new FileInputStream( file ) ) {
				Workbook fromStream = wrapper.readExcelFile( is, version );
				assertEquals( source.getClass(), fromStream.getClass() );
				assertEquals( "hello", wrapper.getStringCellValue( fromStream.getSheet( "report" ), 0, 0 ) );
			}
			// An unknown version makes readExcelFile return null rather than guess the format.
			assertNull( wrapper.readExcelFile( file.getPath(), "1997" ) );
		}
	}

	@Test
	public void writeWorkbookToFile() throws IOException {
		Workbook wb = new XSSFWorkbook();
		put( wb.createSheet( "report" ), 2, "written" );
		String path = tmp.getRoot().getPath() + "/out" + POIWrapper.getExcelFileExtension( POIWrapper.EXCEL_VERSION_2007_OR_HIGHER );
		wrapper.writeToExcelFile( wb, path );

		Workbook read = new XSSFWorkbook( new FileInputStream( path ) );
		assertEquals( "written", cell( read.getSheet( "report" ), 2, 0 ).getStringCellValue() );
	}

	@Test
	public void removeSheets() {
		Workbook wb = sheets( "a", "b", "c", "d", "e", "f" );
		// Removes "b" by name, then "a" by index 0, leaving c, d, e, f.
		wrapper.removeSheet( wb, "b" );
		wrapper.removeSheet( wb, 0 );
		assertEquals( Arrays.asList( "c", "d", "e", "f" ), sheetNames( wb ) );

		// Removing a missing name leaves the sheets unchanged.
		wrapper.removeSheet( wb, "missing" );
		assertEquals( Arrays.asList( "c", "d", "e", "f" ), sheetNames( wb ) );

		// The list holds the indices to keep: from c, d, e, f, indices 1 and 3 keep d and f.
		wrapper.removeAllSheets( wb, Arrays.asList( 1, 3 ) );
		assertEquals( Arrays.asList( "d", "f" ), sheetNames( wb ) );
	}

	@Test
	public void hideSheets() {
		Workbook wb = sheets( "a", "b", "c", "d", "e" );
		wrapper.hideSheet( wb, "a" );
		// After "a" was hidden by name, index 1 hides "b".
		wrapper.hideSheet( wb, 1 );
		assertEquals( Arrays.asList( true, true, false, false ), hiddenFlags( wb ).subList( 0, 4 ) );

		// Hides every sheet not listed: d and e become hidden. Listed sheets keep their state, so
		// a and b stay hidden and c stays visible.
		wrapper.hideAllSheets( wb, Arrays.asList( 0, 1, 2 ) );
		assertEquals( Arrays.asList( true, true, false, true, true ), hiddenFlags( wb ) );
	}

	@Test
	public void updateFormulasOfSheetAndWorkbook() {
		Workbook wb = new XSSFWorkbook();
		for ( String name : new String[] { "first", "second" } ) {
			Row row = wb.createSheet( name ).createRow( 0 );
			row.createCell( 0 ).setCellValue( 2 );
			row.createCell( 1 ).setCellValue( 3 );
			row.createCell( 2 ).setCellFormula( "A1+B1" );
		}
		Sheet first = wb.getSheet( "first" );
		Sheet second = wb.getSheet( "second" );

		// Evaluates only the given sheet, so "second" shows 2+3=5 while "first" keeps its
		// unevaluated 0.
		wrapper.updateFormula( wb, second );
		assertEquals( 5.0, cell( second, 0, 2 ).getNumericCellValue(), 0 );
		assertEquals( 0.0, cell( first, 0, 2 ).getNumericCellValue(), 0 );

		// The whole-workbook form evaluates every sheet and keeps the formula text.
		wrapper.updateFormula( wb );
		assertEquals( 5.0, cell( first, 0, 2 ).getNumericCellValue(), 0 );
		assertEquals( "A1+B1", cell( first, 0, 2 ).getCellFormula() );
	}

	@Test
	public void stringCellValueGivesEmptyForNonText() {
		Sheet sheet = new HSSFWorkbook().createSheet();
		put( sheet, 0, "text" ).createCell( 1 ).setCellValue( 7 );

		assertEquals( "text", wrapper.getStringCellValue( sheet, 0, 0 ) );
		// Numeric cells, missing cells and missing rows all read as an empty string.
		assertEquals( "", wrapper.getStringCellValue( sheet, 0, 1 ) );
		assertEquals( "", wrapper.getStringCellValue( sheet, 0, 5 ) );
		assertEquals( "", wrapper.getStringCellValue( sheet, 9, 0 ) );
	}

	@Test
	public void pushParamsReplacesPlaceholders() {
		Workbook wb = new HSSFWorkbook();
		Sheet report = wb.createSheet( "report" );
		put( report, 1, "Report ##title## on ##date## ##missing##" );
		put( report, 2, null, "##total##" );
		put( report, 3, null, "Total: ##total##" );
		Sheet cfg = wb.createSheet( "params" );
		put( cfg, 0, "1", "0", "title" );
		put( cfg, 1, "1", "0", "date" );
		put( cfg, 2, "1", "0", "missing" );
		// The non-numeric row index "row" means this config row is dropped, so three row keys (1,
		// 2, 3) remain.
		put( cfg, 3, "row", "0", "title" );
		put( cfg, 4, "2", "1", "total" );
		put( cfg, 5, "3", "1", "total" );

		Map<Integer, Map<Integer, List<String>>> cfgs = wrapper.loadParamCfgs( wb, 1 );
		assertEquals( 3, cfgs.size() );
		// Configs map row index to cell index to the param names in that cell, in sheet order.
		assertEquals( Arrays.asList( "title", "date", "missing" ), cfgs.get( 1 ).get( 0 ) );

		wrapper.pushParams( wb, 0, cfgs, item( "title", "Sales", "date", "2026-12", "total", 5 ) );
		// A name with no value in the params map keeps its "##missing##" placeholder.
		assertEquals( "Report Sales on 2026-12 ##missing##", cell( report, 1, 0 ).getStringCellValue() );
		// A cell holding only a placeholder takes the numeric type of a numeric value, while an
		// embedded placeholder gives text such as "Total: 5".
		assertEquals( Cell.CELL_TYPE_NUMERIC, cell( report, 2, 1 ).getCellType() );
		assertEquals( 5.0, cell( report, 2, 1 ).getNumericCellValue(), 0 );
		assertEquals( "Total: 5", cell( report, 3, 1 ).getStringCellValue() );
	}

	@Test
	public void loadDataCfgsReadsRowsAndColumns() {
		Workbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet();
		put( sheet, 0, "startData", "4" );
		put( sheet, 1, "rowTemplateIdx", "3" );
		// Column rows are read in sheet order; the "two" row, whose first cell is not a number, is
		// skipped.
		put( sheet, 2, "0", "auto-increment", "String" );
		put( sheet, 3, "two", "skipped", "String" );
		put( sheet, 4, "2", "amount", "Double" );
		put( sheet, 5, "1", "name", "String" );

		Map<String, Object> cfgs = wrapper.loadDataCfgs( wb, 0 );
		// Both settings come back as Integers parsed from their second cell.
		assertEquals( 4, cfgs.get( POIWrapper.DATA_CFGS_START_DATA_KEY ) );
		assertEquals( 3, cfgs.get( POIWrapper.DATA_CFGS_ROW_TEMPLATE_IDX ) );
		@SuppressWarnings( "unchecked" )
		List<ReportDataConfigEntity> columns = (List<ReportDataConfigEntity>) cfgs.get( POIWrapper.DATA_CFGS_KEY );
		assertEquals( 3, columns.size() );
		String[][] expected = { { "0", "auto-increment", "String" }, { "2", "amount", "Double" }, { "1", "name", "String" } };
		for ( int i = 0; i < expected.length; i++ ) {
			assertEquals( Integer.parseInt( expected[i][0] ), columns.get( i ).getCellIdx() );
			assertEquals( expected[i][1], columns.get( i ).getKey() );
			assertEquals( expected[i][2], columns.get( i ).getDataType() );
		}
	}

	@Test
	public void loadCommonCfgsSkipsEmptyAndKeepsLast() {
		Workbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet();
		put( sheet, 0, "company", "First" );
		put( sheet, 1, "", "no key" );
		put( sheet, 2, "noValue", "" );
		put( sheet, 3, "company", "Later" );

		// Rows with an empty key or an empty value are skipped; for a duplicate key the later
		// value wins.
		assertEquals( Collections.singletonMap( "company", "Later" ), wrapper.loadCommonCfgs( wb, 0 ) );
	}

	@Test
	public void pushDataIntoLaidOutRowsRemovesUnusedOnes() {
		Workbook wb = new HSSFWorkbook();
		Sheet report = wb.createSheet( "report" );
		put( report, 0, "Name", "Amount", "Note" );
		put( report, 1, "", "", "note1" );
		put( report, 2, "", "", "note2" );
		put( report, 3, "", "", "note3" );
		put( report, 4, "Footer" );
		List<ReportDataConfigEntity> cfgs = dataCfgs( wb, new String[] { "0", "name", "String" }, new String[] { "1", "amount", "Double" } );

		List<Map<String, Object>> data = Arrays.asList( item( "name", "A", "amount", 10 ), item( "name", "B", "amount", "20.5" ) );
		// Two items go into pre-laid rows starting at index 1, keeping the Note cells that the
		// configs do not touch; the string "20.5" in a Double column is stored as the number 20.5.
		wrapper.pushData( wb, 0, cfgs, data, 1, 3, true );

		assertEquals( "A", cell( report, 1, 0 ).getStringCellValue() );
		assertEquals( 10.0, cell( report, 1, 1 ).getNumericCellValue(), 0 );
		assertEquals( "note1", cell( report, 1, 2 ).getStringCellValue() );
		assertEquals( "B", cell( report, 2, 0 ).getStringCellValue() );
		assertEquals( 20.5, cell( report, 2, 1 ).getNumericCellValue(), 0 );
		// The unused third laid-out row leaves "Footer" in row 3 next to "note3", and row 4 empty.
		assertEquals( "Footer", cell( report, 3, 0 ).getStringCellValue() );
		assertEquals( "note3", cell( report, 3, 2 ).getStringCellValue() );
		assertEquals( "", wrapper.getStringCellValue( report, 4, 0 ) );
		assertNotNull( wb.getSheet( "cachedSheet" ) );
	}

	@Test
	public void pushDataIntoNewRowsFromTemplateRow() {
		Workbook wb = new XSSFWorkbook();
		Sheet report = wb.createSheet( "report" );
		CellStyle style = filledStyle( wb );
		Row template = report.createRow( 1 );
		for ( int i = 0; i < 3; i++ ) {
			template.createCell( i ).setCellStyle( style );
		}
		List<ReportDataConfigEntity> cfgs = dataCfgs( wb, new String[] { "0", POIWrapper.CELL_DATA_AUTO_INCREMENT, "String" },
		                                              new String[] { "1", "name", "String" }, new String[] { "2", "amount", "Double" } );

		List<Map<String, Object>> data = Arrays.asList( item( "name", "A", "amount", 1.5 ), item( "name", "B", "amount", 2 ),
		                                                item( "name", "C", "amount", null ) );
		// Data starts at row 2, and each new row copies the cell styles of row 1.
		wrapper.pushData( wb, 0, cfgs, data, 2, 1 );

		for ( int i = 0; i < 3; i++ ) {
			Row row = report.getRow( 2 + i );
			// The auto-increment column numbers rows 1, 2, 3 as numeric values although its type
			// says String.
			assertEquals( i + 1.0, row.getCell( 0 ).getNumericCellValue(), 0 );
			assertEquals( "ABC".substring( i, i + 1 ), row.getCell( 1 ).getStringCellValue() );
			for ( Cell cell : row ) {
				assertEquals( style.getIndex(), cell.getCellStyle().getIndex() );
			}
		}
		assertEquals( 1.5, cell( report, 2, 2 ).getNumericCellValue(), 0 );
		assertEquals( 2.0, cell( report, 3, 2 ).getNumericCellValue(), 0 );
		// A null amount leaves a blank cell.
		assertEquals( Cell.CELL_TYPE_BLANK, cell( report, 4, 2 ).getCellType() );
	}

	@Test
	public void pushDataFromCellTemplatesFillsFormulaMasks() {
		Workbook wb = new XSSFWorkbook();
		Sheet report = wb.createSheet( "report" );
		Sheet templateSheet = wb.createSheet( "templates" );
		put( templateSheet, 0, "", "", "" );
		CellStyle style = filledStyle( wb );
		templateSheet.getRow( 0 ).getCell( 1 ).setCellStyle( style );
		List<Cell> cellTemplates = new ArrayList<Cell>();
		for ( int i = 0; i < 3; i++ ) {
			cellTemplates.add( wrapper.readCellTemplate( templateSheet, 0, i ) );
		}
		// A missing template row gives null from both overloads.
		assertNull( wrapper.readCellTemplate( templateSheet, 5, 0 ) );
		assertNull( wrapper.readCellTemplate( templateSheet, cellTemplates, 5, 0 ) );
		List<ReportDataConfigEntity> cfgs = dataCfgs( wb, new String[] { "0", "name", "String" }, new String[] { "1", "amount", "Double" },
		                                              new String[] { "2", "total", "Formula" } );

		List<Map<String, Object>> data = Arrays.asList(
				item( "name", "A", "amount", 10, "total", wrapper.getStrRowIdxFormula( "B" ) + "*2" ),
				item( "name", "B", "amount", "n/a", "total", "SUM(" + wrapper.getRowIdxToRowIdxFormulaMask( "B", "B" ) + ")" ) );
		// With cell templates, config cell index 0 lands in column 1, and template cell i styles
		// config cell i, so the styled template cell 1 reaches column 2; pushData returns 5 here.
		assertEquals( 5, wrapper.pushData( wb, 0, cfgs, data, 3, 1, cellTemplates, 4, 5 ) );

		assertEquals( "A", cell( report, 3, 1 ).getStringCellValue() );
		assertEquals( 10.0, cell( report, 3, 2 ).getNumericCellValue(), 0 );
		assertEquals( style.getIndex(), cell( report, 3, 2 ).getCellStyle().getIndex() );
		// The row mask becomes the Excel row number, so data row index 3 gives "B4*2".
		assertEquals( "B4*2", cell( report, 3, 3 ).getCellFormula() );
		// "n/a" in a Double column is kept as text.
		assertEquals( "n/a", cell( report, 4, 2 ).getStringCellValue() );
		// The range mask spans the pushed data rows, B4 to B5.
		assertEquals( "SUM(B4:B5)", cell( report, 4, 3 ).getCellFormula() );
	}

	@Test
	public void removeShiftAndDeleteRows() {
		Sheet sheet = new HSSFWorkbook().createSheet();
		for ( int i = 0; i < 6; i++ ) {
			put( sheet, i, "r" + i );
		}
		// Shifts rows from index 4 down by 2, leaving rows 4 and 5 empty and moving r4 to 6.
		wrapper.removeRows( sheet, 4, 2 );
		assertEquals( "", wrapper.getStringCellValue( sheet, 4, 0 ) );
		assertEquals( "r4", wrapper.getStringCellValue( sheet, 6, 0 ) );
		// A negative count shifts back up, putting r4 at 4 and r5 at 5.
		wrapper.removeRows( sheet, 6, -2 );
		assertEquals( "r5", wrapper.getStringCellValue( sheet, 5, 0 ) );

		// Removes row 1 and moves later rows up by one.
		wrapper.removeRow( sheet, 1 );
		assertEquals( "r0", wrapper.getStringCellValue( sheet, 0, 0 ) );
		assertEquals( "r2", wrapper.getStringCellValue( sheet, 1, 0 ) );
		assertEquals( "r5", wrapper.getStringCellValue( sheet, 4, 0 ) );

		// deleteRow leaves a null row with no shift, so r4 stays at index 3.
		wrapper.deleteRow( sheet, 2 );
		assertNull( sheet.getRow( 2 ) );
		assertEquals( "r4", wrapper.getStringCellValue( sheet, 3, 0 ) );
	}

	@Test
	public void updateRangeFormulaOfNamedRange() {
		Workbook wb = new XSSFWorkbook();
		wb.createSheet( "report" );
		Name name = wb.createName();
		name.setNameName( "total" );
		name.setRefersToFormula( "report!$A$1" );

		// Replaces the reference of an existing name.
		wrapper.updateRangeFormula( wb, "total", "report!$A$1:$A$5" );
		assertEquals( "report!$A$1:$A$5", wb.getName( "total" ).getRefersToFormula() );

		// An unknown name is ignored and not created.
		wrapper.updateRangeFormula( wb, "missing", "report!$B$1" );
		assertNull( wb.getName( "missing" ) );
	}
}
