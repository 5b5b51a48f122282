/*
 * Reads a line-based UTF-8 text table: a byte order mark, a header line, a row of column names, a
 * row of column types, then data rows, each ending in CRLF with cells separated and terminated by
 * semicolons. The constructor reads and checks everything up to the data rows, so the iterator it
 * hands out starts at the first data row. Rows are read lazily by getNextRow, split by splitRow
 * and unescaped by parseCell only when a Row's values are requested. Any read or parse failure
 * closes the shared reader, so later reads see end of input.
 */
package com.tortenex.ws.userdir;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class TortenexTextDataParser {
	/**
	 * Set to null by closeReader, after which getNextRow returns null without reading.
	 */
	private Reader m_reader = null;
	private Iterator<Row> m_iterator = null;
	/**
	 * Stays null while the name row is split, so that row's cell count is not checked; afterwards
	 * every row must have exactly this many cells.
	 */
	private String[] m_columnNames = null;
	private String[] m_columnTypes = null;
	/**
	 * The literal starts with a backslash and '!', and is matched as a prefix, so text after it on
	 * the header line is accepted.
	 */
	private static final String HEADER = "\\! filetype=Tortenex.DataFormat.Text; version=1.0;";
	
	public interface Row {

		String[] getValuesAsStringArray() throws IOException;

		Object[] getValuesAsObjectArray() throws IOException;
	}

	public TortenexTextDataParser(InputStream inputStream) throws IOException {
		try {
			byte[] bom = new byte[3];
			int n = inputStream.read(bom, 0, bom.length);
			// The first three bytes must be the UTF-8 byte order mark; a shorter read also fails.
			if (!(n == bom.length && ((int) bom[0]) == -17 && ((int) bom[1]) == -69 && ((int) bom[2]) == -65)) {
				throw new IOException("Missing UTF-8 BOM");
			}
		} catch (IOException e) {
			// This also catches the IOException thrown just above, so every failure here ends up
			// with the same message.
			throw new IOException("Missing UTF-8 BOM", e);
		}

		// The reader is created only after the mark bytes are consumed, so they never reach the
		// decoded text.
		this.m_reader = new InputStreamReader(inputStream, "UTF-8");
		
		try {
			try {
				// Passing false keeps the header line from being skipped as a comment or empty
				// row.
				CharSequence headRow = this.getNextRow(false);
				if (headRow == null || !headRow.toString().startsWith(HEADER)) {
					throw new IOException("Missing or wrong file header: " + headRow);
				}
			} catch (IOException dEx) {
				throw new IOException("Wrong file header", dEx);
			}

			try {
				this.m_iterator = this.createRowIterator();
				if (!this.m_iterator.hasNext()) {
					this.m_columnNames = new String[0];
				} else {
					this.m_columnNames = this.m_iterator.next().getValuesAsStringArray();
				}
			} catch (IOException dEx) {
				throw new IOException("Invalid column definition", dEx);
			}

			try {
				if (!this.m_iterator.hasNext()) {
					// A file with no column names may omit the type row; a file with names must
					// have one.
					if (this.m_columnNames.length != 0) {
						throw new IOException("Missing column type metadata");
					}
					this.m_columnTypes = new String[0];
				} else {
					// Names are known now, so this row must match their count: names "id;name;"
					// need two types such as "Integer;String;".
					String[] columnTypes = this.m_iterator.next().getValuesAsStringArray();
					this.m_columnTypes = new String[columnTypes.length];
					for (int i = 0; i < columnTypes.length; i++) {
						this.m_columnTypes[i] = this.getColumnTypeName(columnTypes[i]);
					}
				}
			} catch (IOException iEx) {
				throw new IOException("Invalid column type definition", iEx);
			}
		} catch (IOException datEx) {
			// Any header or metadata failure closes the reader before it propagates.
			this.closeReader();
			throw datEx;
		}
	}

	/**
	 * Case-sensitive exact match against the seven accepted type names; anything else fails.
	 */
	private String getColumnTypeName(CharSequence name) throws IOException {
		String nameString = name.toString();
		if (nameString.equals("Integer") || nameString.equals("Real") || nameString.equals("String")
		        || nameString.equals("Date") || nameString.equals("Time") || nameString.equals("DateTime")
		        || nameString.equals("Blob")) {
			return nameString;
		}
		throw new IOException("Unrecognised type: " + name);
	}

	/**
	 * Returns the next CRLF-terminated line without its CRLF, or null at clean end of input; with
	 * ignoreComment, empty lines and lines starting with backslash-star are skipped by recursion.
	 */
	private CharSequence getNextRow(boolean ignoreComment) throws IOException {
		try {
			StringBuilder sb = new StringBuilder("");
			
			if(this.m_reader != null) {
			
				int moreToRead;
				while ((moreToRead = this.m_reader.read()) != -1) {
					
					if (moreToRead == '\r') {
						// Only start parsing a row when followed by \n. Otherwise, add the character
						int nextByte = this.m_reader.read();
						if (nextByte == '\n') {
							// Skip comment lines
							if (ignoreComment && (sb.indexOf("\\*") == 0 || sb.length() == 0)) {
								return getNextRow(ignoreComment);
							} else {
								return sb;
							}
						} else {
							// A lone CR is kept as text, and the character read after it is
							// processed by the checks below.
							sb.append((char) moreToRead);
							moreToRead = nextByte;
						}
					}
					
					// The character after a backslash is appended unchecked, so it can neither end
					// the row nor start another escape; "\\" stays a two-character pair for
					// parseCell.
					if (moreToRead == '\\') {
						// Append backslash and the next character
						sb.append((char) moreToRead);
						moreToRead = this.m_reader.read();
					}
					
					sb.append((char) moreToRead);
				}
				
				closeReader();
			}
			
			// Text left over without a final CRLF is reported as truncation; this error is also
			// caught below, wrapped and the reader closed.
			if(sb.length() != 0) {
				throw new IOException("Expected crlf at end of file. File may have been truncated at position" + sb.length() + ": " + sb);
			}
			
			return null;
		} catch(IOException iEx) {
			closeReader();
			throw new IOException(iEx);
		}
	}
	
	/**
	 * Safe to call repeatedly; close failures are ignored and the reader is dropped either way.
	 */
	private void closeReader() {
		if(this.m_reader != null) {
			try {
				this.m_reader.close();
			} catch (IOException e) {
				// We tried to close, but closing can also fail
			}		
			this.m_reader = null;
		}
	}

	private CharSequence[] splitRow(CharSequence row) throws IOException {

		if(row.length() == 0) {
			if (this.m_columnNames == null || this.m_columnNames.length == 0) {
				return new String[0];
			} else {
				throw new IOException("Unequal number of columns. Expected " + this.m_columnNames.length
				        + ", found 0");
			}
		}

		if (row.charAt(row.length() - 1) != ';') {
			throw new IOException("Missing semicolon at end of line: " + row);
		}

		// The trailing semicolon is removed and a limit of -1 keeps empty cells: "a;;" gives ["a",
		// ""].
		CharSequence[] splitRow = row.toString().substring(0, row.length() - 1).split(";", -1);
		if ((this.m_columnNames != null) && (splitRow.length != this.m_columnNames.length)) {
			throw new IOException("Unequal number of columns. Expected " + this.m_columnNames.length + ", found "
			        + splitRow.length + ": " + row);
		}
		return splitRow;
	}

	/**
	 * Unescapes one cell; a cell whose first escape is \? yields null, and an unknown escape
	 * letter adds nothing.
	 */
	private CharSequence parseCell(CharSequence cell) throws IOException {
		StringBuilder sb = new StringBuilder("");
		int index = 0;
		while (index < cell.length()) {
			int ch = cell.charAt(index);
			if (ch == '\\') {
				index++;
				if (index >= cell.length()) {
					throw new IOException("Incomplete escape sequence at end of cell: " + cell);
				}
				switch (cell.charAt(index)) {
				case '[':
					sb.append('[');
					break;
				case ']':
					sb.append(']');
					break;
				case 's':
					sb.append(';');
					break;
				case '\\':
					sb.append('\\');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				// Only a leading \? means null; the rest of the cell is then ignored.
				case '?':
					if (index == 1) {
						return null;
					} else {
						throw new IOException("Mixing values and null (\\?) is not permitted: " + cell);
					}
				}
				index++;
			} else {
				sb.append((char) ch);
				index++;
			}
		}

		return sb;
	}

	private Iterator<Row> createRowIterator() {
		return new TextDataRowIterator();
	}

	public String[] getColumnNames() {
		return this.m_columnNames == null ? null : this.m_columnNames.clone();
	}

	public String[] getColumnTypeNames() {
		return this.m_columnTypes == null ? null : this.m_columnTypes.clone();
	}

	/**
	 * Returns the one shared iterator, already past the name and type rows, not a fresh one.
	 */
	public Iterator<Row> getRowIterator() {
		return this.m_iterator;
	}

	private class TextDataRowIterator implements Iterator<Row> {
		private CharSequence m_currentRow = null;
		// An IOException is not a runtime exception and Iterator does not allow throwing it
		// so just return one more row with exception
		private IOException m_lastException = null;

		public TextDataRowIterator() {
		}

		@Override
		public boolean hasNext() {
			try {
				// The row read ahead is cached, so repeated hasNext calls do not consume rows.
				if (this.m_currentRow == null) {
					this.m_currentRow = TortenexTextDataParser.this.getNextRow(true);
				}
				return this.m_currentRow != null;
			} catch (IOException dEx) {
				TortenexTextDataParser.this.closeReader();
				this.m_lastException = dEx;
				return true;
			}
		}

		@Override
		public TortenexTextDataParser.Row next() {
			try {
				// Once a failure is stored, every next call returns a failing row.
				if (this.m_lastException != null) {
					TextDataRowImpl tdr = new TextDataRowImpl(null, m_lastException);
					return tdr;
				}
				if ((this.m_currentRow == null) && !hasNext()) {
					throw new NoSuchElementException();
				}
				TextDataRowImpl tdr = new TextDataRowImpl(this.m_currentRow, null);
				return tdr;
			} finally {
				this.m_currentRow = null;
			}
		}

		@Override
		public void remove() {
			// Ends reading entirely by closing the reader.
			TortenexTextDataParser.this.closeReader();
		}
	}

	private class TextDataRowImpl implements TortenexTextDataParser.Row {
		private CharSequence m_row = null;
		private IOException m_exception = null;

		public TextDataRowImpl(CharSequence row, IOException dEx) {
			this.m_row = row;
			this.m_exception = dEx;
		}

		@Override
		public String[] getValuesAsStringArray() throws IOException {
			if (this.m_exception != null) {
				throw new IOException("Failed to read row", this.m_exception);
			}
			try {
				// Splitting and unescaping happen on each call; a failure closes the reader, so
				// one bad row ends the stream.
				CharSequence[] splitRow = TortenexTextDataParser.this.splitRow(this.m_row);
				String[] stringArray = new String[splitRow.length];
				for (int i = 0; i < splitRow.length; i++) {
					CharSequence cs;
					cs = TortenexTextDataParser.this.parseCell(splitRow[i]);
					stringArray[i] = cs == null ? null : cs.toString();
				}
				return stringArray;
			} catch (IOException iEx) {
				TortenexTextDataParser.this.closeReader();
				throw new IOException("Failed to parse row:" + this.m_row, iEx);
			}
		}

		@Override
		public Object[] getValuesAsObjectArray() throws IOException {
			throw new RuntimeException("Not implemented, yet", new NoSuchMethodException());
		}
	}
}
