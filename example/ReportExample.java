/*
 * Builds a small report template in memory, saves it, then reads it back and fills it the way a
 * caller would: common and per-report params go into "##key##" placeholders, and data items become
 * rows copied from a template row. The sheets must stay in a fixed order (report 0, params 1, data
 * 2, common 3), because the load calls address them by index. Finally the config sheets are
 * dropped, formulas are recalculated, and the report is written to args[0] and printed row by row.
 */
import com.garnonex.poi.POIWrapper;
import com.garnonex.report.ReportDataConfigEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds a small .xlsx report template, fills it through POIWrapper and writes the report to the
 * path given as the first argument.
 */
public class ReportExample {
	/**
	 * Writes each value as a text cell, from column 0 on, into a newly created row, and returns
	 * the row so callers can add cells to it.
	 */
	private static Row row( Sheet sheet, int rowIdx, String... values ) {
		Row row = sheet.createRow( rowIdx );
		for ( int i = 0; i < values.length; i++ ) {
			row.createCell( i ).setCellValue( values[i] );
		}
		return row;
	}

	/**
	 * One data item, keyed by the same names that the data config sheet lists in its key column.
	 */
	private static Map<String, Object> item( String name, double amount ) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put( "name", name );
		item.put( "amount", amount );
		return item;
	}

	@SuppressWarnings( { "unchecked", "deprecation" } )
	public static void main( String[] args ) throws Exception {
		POIWrapper poi = POIWrapper.getInstance();

		// The template: a report sheet and its param, data and common config sheets.
		Workbook template = new XSSFWorkbook();
		Sheet report = template.createSheet( "report" );
		// Row 0 carries both placeholders. The SUM range starts at C4 because data rows begin at
		// index 3 (Excel row 4) and amounts go in column 2.
		row( report, 0, "##company## sales, ##month##", "Total" ).createCell( 2 ).setCellFormula( "SUM(C4:C50)" );
		row( report, 1, "No", "Name", "Amount" );
		CellStyle style = template.createCellStyle();
		style.setDataFormat( template.createDataFormat().getFormat( "#,##0.00" ) );
		// Row 2 is the row template, and its amount cell carries the "#,##0.00" number format for
		// the data rows.
		row( report, 2, "", "", "" ).getCell( 2 ).setCellStyle( style );
		// Each params row gives a row index, a cell index and a param name, so both placeholders
		// are looked up in cell (0, 0).
		row( template.createSheet( "params" ), 0, "0", "0", "company" );
		row( template.getSheet( "params" ), 1, "0", "0", "month" );
		Sheet dataSheet = template.createSheet( "data" );
		// Index 3 is the first data row, and index 2 is the template row styled above.
		row( dataSheet, 0, POIWrapper.DATA_CFGS_START_DATA_KEY, "3" );
		row( dataSheet, 1, POIWrapper.DATA_CFGS_ROW_TEMPLATE_IDX, "2" );
		// Column 0 is numbered by the wrapper rather than read from an item.
		row( dataSheet, 2, "0", POIWrapper.CELL_DATA_AUTO_INCREMENT, POIWrapper.CELL_DATA_TYPE_STRING );
		row( dataSheet, 3, "1", "name", POIWrapper.CELL_DATA_TYPE_STRING );
		row( dataSheet, 4, "2", "amount", POIWrapper.CELL_DATA_TYPE_DOUBLE );
		// Supplies "company" as a common key/value pair that every report can share.
		row( template.createSheet( "common" ), 0, "company", "Acme" );
		String templatePath = "target/report-template" + POIWrapper.getExcelFileExtension( POIWrapper.EXCEL_VERSION_2007_OR_HIGHER );
		poi.writeToExcelFile( template, templatePath );

		// The report, run the way a caller runs it.
		Workbook wb = poi.readExcelFile( templatePath, POIWrapper.EXCEL_VERSION_2007_OR_HIGHER );
		// Copies the common configs into a new map so that "month" can be added without writing
		// into the map that loadCommonCfgs returned.
		Map<String, Object> params = new HashMap<String, Object>( poi.loadCommonCfgs( wb, 3 ) );
		params.put( "month", "December 2026" );
		poi.pushParams( wb, 0, poi.loadParamCfgs( wb, 1 ), params );
		Map<String, Object> dataCfgs = poi.loadDataCfgs( wb, 2 );
		List<Map<String, Object>> data = Arrays.asList( item( "Pens", 120.5 ), item( "Paper", 80 ), item( "Ink", 42.25 ) );
		// Start row and template row index are read back from the data sheet as Integers.
		poi.pushData( wb, 0, (List<ReportDataConfigEntity>) dataCfgs.get( POIWrapper.DATA_CFGS_KEY ), data,
		              (Integer) dataCfgs.get( POIWrapper.DATA_CFGS_START_DATA_KEY ), (Integer) dataCfgs.get( POIWrapper.DATA_CFGS_ROW_TEMPLATE_IDX ) );
		// Keeps only sheet index 0, removing the three config sheets from the output.
		poi.removeAllSheets( wb, Arrays.asList( 0 ) );
		// Recalculates SUM(C4:C50) so that the saved file holds the total of the pushed amounts.
		poi.updateFormula( wb );
		poi.writeToExcelFile( wb, args[0] );

		for ( Row row : poi.readExcelFile( args[0], POIWrapper.EXCEL_VERSION_2007_OR_HIGHER ).getSheetAt( 0 ) ) {
			StringBuilder line = new StringBuilder( "row " + row.getRowNum() + ":" );
			for ( Cell cell : row ) {
				// Formula cells print both the formula text and its cached result, which the file
				// holds only because of the recalculation above.
				boolean formula = cell.getCellType() == Cell.CELL_TYPE_FORMULA;
				line.append( " | " ).append( formula ? cell.getCellFormula() + " = " + cell.getNumericCellValue() : cell.toString() );
			}
			System.out.println( line );
		}
	}
}
