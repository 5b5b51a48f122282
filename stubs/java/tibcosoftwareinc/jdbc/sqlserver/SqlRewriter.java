/*
 * STAND-IN: part of the stand-in SQL Server driver (see SQLServerDriver). It turns the few SQL
 * Server statement shapes that HSQLDB's SQL Server syntax mode cannot run into equivalent HSQLDB
 * statements, so that the given SQL runs unchanged against the stand-in database:
 * - WITH name [(columns)] AS (anchor [UNION ALL anchor ...] UNION ALL recursive member): WITH
 *   RECURSIVE, the column list taken from the anchor's select list, several anchors (or one
 *   without FROM) joined into one derived-table anchor;
 * - WITH ... UPDATE / DELETE: the WITH clause is moved into each subquery that reads a CTE;
 * - UPDATE alias SET ... FROM table alias WHERE ...: UPDATE table alias SET ... WHERE ...;
 * - UPDATE table SET ... FROM table alias [INNER] JOIN other alias2 ON ... [WHERE ...]: MERGE INTO table
 *   alias USING other alias2 ON ... WHEN MATCHED [AND (...)] THEN UPDATE SET ...;
 * - dateadd(s|n|d|m, ...) and TOP (n): dateadd(second|minute|day|month, ...) and TOP n;
 * - session temporary tables #name of the connection: CREATE TABLE #name becomes DECLARE LOCAL
 *   TEMPORARY TABLE name ... ON COMMIT PRESERVE ROWS (recorded in the connection's set of temporary
 *   tables), DROP TABLE #name drops session.name, other statements reach it as name; CREATE INDEX on
 *   one is left out (HSQLDB refuses it; an index there only speeds SQL Server up), and so is
 *   COLLATE database_default; IF OBJECT_ID('tempdb..#name'[, 'U']) IS NOT NULL A ELSE B runs A when
 *   the connection has the table, else B.
 * When '?' markers change their order, getParameters() gives the original number of each marker.
 */
package tibcosoftwareinc.jdbc.sqlserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SqlRewriter {

	private static final Map<String, String> DATE_PARTS = Map.of("s", "second", "n", "minute", "d", "day", "m",
			"month");

	/** A token with the whitespace and comments before it; a '?' marker carries its number. */
	private static final class Token {
		final String m_space;
		final String m_text;
		final int m_param;

		Token(String space, String text, int param) {
			m_space = space;
			m_text = text;
			m_param = param;
		}

		boolean is(String word) {
			return m_text.equalsIgnoreCase(word);
		}
	}

	private final String m_sql;
	private final int[] m_params;

	private SqlRewriter(String sql, int[] params) {
		m_sql = sql;
		m_params = params;
	}

	/** The statement to hand on to HSQLDB, or null when there is nothing to run. */
	String getSql() {
		return m_sql;
	}

	/** The original number of each '?' marker of getSql(), or null when they keep their order. */
	int[] getParameters() {
		return m_params;
	}

	/** The statement for HSQLDB; tempTables holds the connection's temporary tables and is kept up to date. */
	static SqlRewriter rewrite(String sql, Set<String> tempTables) {
		List<Token> tokens = tokenize(sql);
		boolean changed = false;
		if (tokens.size() > 3 && tokens.get(0).is("if") && tokens.get(1).is("object_id")) {
			int close = close(tokens, 2);
			String name = tempTable(tokens.get(3).m_text.substring(tokens.get(3).m_text.indexOf('#'), tokens.get(3).m_text.length() - 1));
			if (!tokens.get(close + 1).is("is") || !tokens.get(close + 2).is("not") || !tokens.get(close + 3).is("null"))
				return new SqlRewriter(sql, null);
			int otherwise = find(tokens, close + 4, tokens.size(), "else");
			tokens = new ArrayList<>(tempTables.contains(name) ? tokens.subList(close + 4, otherwise)
					: tokens.subList(otherwise + 1, tokens.size()));
			changed = true;
		}
		if (tokens.size() > 2 && tokens.get(0).is("create") && tempTable(tokens.get(2).m_text) != null) {
			tokens.set(1, new Token(" ", "declare local temporary table", 0));
			tokens.remove(0);
			tokens.add(new Token(" ", "on commit preserve rows", 0));
			tempTables.add(tempTable(tokens.get(1).m_text));
		} else if (tokens.size() > 2 && tokens.get(0).is("drop") && tempTable(tokens.get(2).m_text) != null) {
			tempTables.remove(tempTable(tokens.get(2).m_text));
			tokens.set(2, new Token(" ", "session." + tempTable(tokens.get(2).m_text), 0));
			changed = true;
		} else if (tokens.size() > 2 && tokens.get(0).is("create") && contains(tokens, "index")) {
			int on = find(tokens, 0, tokens.size(), "on");
			if (on + 1 < tokens.size() && tempTable(tokens.get(on + 1).m_text) != null)
				return new SqlRewriter(null, null);
		}
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.is("collate") && i + 1 < tokens.size() && tokens.get(i + 1).is("database_default")) {
				tokens.subList(i, i + 2).clear();
				i--;
				changed = true;
			} else if (tempTable(t.m_text) != null) {
				tokens.set(i, new Token(t.m_space, tempTable(t.m_text), 0));
				changed = true;
			}
		}
		for (int i = 0; i + 3 < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.is("dateadd") && tokens.get(i + 1).is("(")
					&& DATE_PARTS.containsKey(tokens.get(i + 2).m_text.toLowerCase())) {
				Token part = tokens.get(i + 2);
				tokens.set(i + 2, new Token(part.m_space, DATE_PARTS.get(part.m_text.toLowerCase()), 0));
				changed = true;
			} else if (t.is("top") && tokens.get(i + 1).is("(") && tokens.get(i + 3).is(")")) {
				Token count = tokens.get(i + 2);
				tokens.set(i + 2, new Token(" ", count.m_text, count.m_param));
				tokens.remove(i + 3);
				tokens.remove(i + 1);
				changed = true;
			}
		}
		List<Token> result;
		try {
			result = tokens.isEmpty() ? null : tokens.get(0).is("with") ? rewriteWith(tokens)
					: tokens.get(0).is("update") ? rewriteUpdateFrom(tokens) : null;
		} catch (RuntimeException e) {
			// a shape this class does not know: HSQLDB gets the statement as it is
			return new SqlRewriter(sql, null);
		}
		if (result == null && !changed)
			return new SqlRewriter(sql, null);
		if (result == null)
			result = tokens;

		StringBuilder text = new StringBuilder();
		int[] params = new int[result.size()];
		int count = 0;
		boolean reordered = false;
		for (Token t : result) {
			text.append(t.m_space).append(t.m_text);
			if (t.m_param > 0) {
				params[count++] = t.m_param;
				reordered |= t.m_param != count;
			}
		}
		return new SqlRewriter(text.toString(), reordered ? Arrays.copyOf(params, count) : null);
	}

	private static List<Token> tokenize(String sql) {
		List<Token> tokens = new ArrayList<>();
		int i = 0;
		int n = sql.length();
		int params = 0;
		while (true) {
			int start = i;
			while (i < n) {
				if (Character.isWhitespace(sql.charAt(i))) {
					i++;
				} else if (sql.startsWith("--", i)) {
					int e = sql.indexOf('\n', i);
					i = e < 0 ? n : e + 1;
				} else if (sql.startsWith("/*", i)) {
					int e = sql.indexOf("*/", i + 2);
					i = e < 0 ? n : e + 2;
				} else {
					break;
				}
			}
			if (i == n)
				return tokens;
			char c = sql.charAt(i);
			int end = i + 1;
			if (c == '\'' || c == '"' || c == '[') {
				char close = c == '[' ? ']' : c;
				while (end < n) {
					if (sql.charAt(end++) == close) {
						if (end < n && sql.charAt(end) == close)
							end++;
						else
							break;
					}
				}
			} else if (isWordChar(c)) {
				while (end < n && isWordChar(sql.charAt(end)))
					end++;
			}
			tokens.add(new Token(sql.substring(start, i), sql.substring(i, end), c == '?' ? ++params : 0));
			i = end;
		}
	}

	/** The name of a temporary table #name (also quoted), in upper case; null for any other word. */
	private static String tempTable(String word) {
		String name = word.startsWith("\"") ? word.substring(1, word.length() - 1) : word;
		return name.startsWith("#") ? name.substring(1).toUpperCase() : null;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@' || c == '$';
	}

	/** The index of the ')' that closes the '(' at open. */
	private static int close(List<Token> tokens, int open) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			if (tokens.get(i).is("("))
				depth++;
			else if (tokens.get(i).is(")") && --depth == 0)
				return i;
		}
		throw new IllegalArgumentException("Unbalanced parentheses");
	}

	/** The index of the first word outside parentheses in [from, to), or to. */
	private static int find(List<Token> tokens, int from, int to, String word) {
		int depth = 0;
		for (int i = from; i < to; i++) {
			Token t = tokens.get(i);
			if (t.is("("))
				depth++;
			else if (t.is(")"))
				depth--;
			else if (depth == 0 && t.is(word))
				return i;
		}
		return to;
	}

	private static boolean contains(List<Token> tokens, String word) {
		return tokens.stream().anyMatch(t -> t.is(word));
	}

	/**
	 * UPDATE alias SET ... FROM table alias [WHERE ...] becomes UPDATE table alias SET ... [WHERE ...];
	 * with a JOIN in the FROM clause it becomes a MERGE (see the class comment).
	 */
	private static List<Token> rewriteUpdateFrom(List<Token> tokens) {
		int size = tokens.size();
		if (size < 4 || !tokens.get(2).is("set"))
			return null;
		int from = find(tokens, 3, size, "from");
		int where = find(tokens, from, size, "where");
		List<Token> source = new ArrayList<>(tokens.subList(Math.min(from + 1, size), where));
		int join = find(source, 0, source.size(), "join");
		if (join < source.size()) {
			List<Token> target = source.subList(0, source.get(join - 1).is("inner") ? join - 1 : join);
			if (!target.get(0).is(tokens.get(1).m_text) && !target.get(target.size() - 1).is(tokens.get(1).m_text))
				return null;
			List<Token> result = new ArrayList<>();
			result.add(new Token(tokens.get(0).m_space, "merge into", 0));
			result.addAll(target);
			result.add(new Token(" ", "using", 0));
			result.addAll(source.subList(join + 1, source.size()));
			result.add(new Token(" ", "when matched", 0));
			if (where < size) {
				result.add(new Token(" ", "and (", 0));
				result.addAll(tokens.subList(where + 1, size));
				result.add(new Token(" ", ")", 0));
			}
			result.add(new Token(" ", "then update", 0));
			result.addAll(tokens.subList(2, from));
			return result;
		}
		if (source.size() == 3 && source.get(1).is("as"))
			source.remove(1);
		if (source.size() != 2 || !source.get(1).is(tokens.get(1).m_text))
			return null;
		List<Token> result = new ArrayList<>();
		result.add(tokens.get(0));
		result.add(new Token(" ", source.get(0).m_text, 0));
		result.add(new Token(" ", source.get(1).m_text, 0));
		result.addAll(tokens.subList(2, from));
		result.addAll(tokens.subList(where, size));
		return result;
	}

	/**
	 * WITH name [(columns)] AS (...) [, ...] SELECT / UPDATE / DELETE in SQL Server's form becomes
	 * HSQLDB's WITH RECURSIVE form; for UPDATE and DELETE the WITH clause goes into each subquery
	 * that reads one of the common table expressions.
	 */
	private static List<Token> rewriteWith(List<Token> tokens) {
		if (tokens.size() < 2 || tokens.get(1).is("recursive"))
			return null;
		List<Token> with = new ArrayList<>();
		with.add(new Token(" ", "with", 0));
		with.add(new Token(" ", "recursive", 0));
		List<String> names = new ArrayList<>();
		int i = 1;
		while (true) {
			Token name = tokens.get(i++);
			names.add(name.m_text);
			List<Token> columns = null;
			if (tokens.get(i).is("(")) {
				columns = tokens.subList(i, close(tokens, i) + 1);
				i += columns.size();
			}
			if (!tokens.get(i).is("as") || !tokens.get(i + 1).is("("))
				return null;
			int end = close(tokens, i + 1);
			List<Token> body = tokens.subList(i + 2, end);
			with.add(name);
			with.addAll(columns == null ? columnList(body) : columns);
			with.add(tokens.get(i));
			with.add(tokens.get(i + 1));
			with.addAll(recursiveBody(name.m_text, body));
			with.add(tokens.get(end));
			i = end + 1;
			if (!tokens.get(i).is(","))
				break;
			with.add(tokens.get(i++));
		}

		List<Token> main = tokens.subList(i, tokens.size());
		List<Token> result = new ArrayList<>();
		if (main.get(0).is("select")) {
			result.addAll(with);
			result.addAll(main);
			return result;
		}
		for (int j = 0; j < main.size(); j++) {
			result.add(main.get(j));
			if (main.get(j).is("(") && j + 1 < main.size() && main.get(j + 1).is("select")) {
				List<Token> subquery = main.subList(j + 1, close(main, j));
				if (names.stream().anyMatch(n -> contains(subquery, n))) {
					result.addAll(with);
					result.add(new Token(" ", subquery.get(0).m_text, 0));
					result.addAll(subquery.subList(1, subquery.size()));
					j += subquery.size();
				}
			}
		}
		return result;
	}

	/**
	 * The body of a common table expression with its anchor members joined into one derived-table
	 * anchor when there are several of them or the one has no FROM.
	 */
	private static List<Token> recursiveBody(String name, List<Token> body) {
		List<Integer> starts = new ArrayList<>();
		List<Integer> ends = new ArrayList<>();
		starts.add(0);
		for (int u = find(body, 0, body.size(), "union"); u < body.size(); u = find(body, u + 1, body.size(), "union")) {
			ends.add(u);
			starts.add(body.get(u + 1).is("all") ? u + 2 : u + 1);
		}
		ends.add(body.size());
		int r = 0;
		while (r < starts.size() && !contains(body.subList(starts.get(r), ends.get(r)), name))
			r++;
		if (r == 0 || r == starts.size() || r == 1 && find(body, 0, ends.get(0), "from") < ends.get(0))
			return body;
		List<Token> result = new ArrayList<>();
		result.add(new Token(" ", "select * from (", 0));
		result.addAll(body.subList(0, ends.get(r - 1)));
		result.add(new Token(" ", ") as " + name + "_ANCHOR", 0));
		result.addAll(body.subList(ends.get(r - 1), body.size()));
		return result;
	}

	/** The column list of a common table expression: the last word of each item of the first select list. */
	private static List<Token> columnList(List<Token> body) {
		int i = 1;
		if (body.get(i).is("distinct"))
			i++;
		if (body.get(i).is("top"))
			i += 2;
		int end = find(body, i, body.size(), "from");
		end = Math.min(end, find(body, i, end, "union"));
		List<Token> result = new ArrayList<>();
		result.add(new Token(" ", "(", 0));
		for (int item = find(body, i, end, ","); i < end; i = item + 1, item = find(body, i, end, ",")) {
			if (result.size() > 1)
				result.add(new Token("", ",", 0));
			result.add(new Token(" ", body.get(item - 1).m_text, 0));
		}
		result.add(new Token(" ", ")", 0));
		return result;
	}
}
