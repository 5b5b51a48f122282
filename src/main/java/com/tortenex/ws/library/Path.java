/*
 * Static helpers that build, split and inspect slash-separated paths rooted at "/", treating "/"
 * as a special case so that no doubled slash appears.
 */
package com.tortenex.ws.library;

final class Path {
	private Path() {
	}

	/**
	 * Appends a name, so ("/","a") gives "/a" and ("/a","b") gives "/a/b".
	 */
	static String pushRight( String path, String name ) {
		return "/".equals( path ) ? "/" + name : path + "/" + name;
	}

	/**
	 * Prepends a name, so ("a","/b/c") gives "/a/b/c" and ("a","/") gives "/a".
	 */
	static String pushLeft( String name, String path ) {
		return "/".equals( path ) ? "/" + name : "/" + name + path;
	}

	/**
	 * Drops the last segment, so "/a/b" gives "/a" and "/a" gives "/"; a string with no '/'
	 * throws.
	 */
	static String popRight( String path ) {
		int i = path.lastIndexOf( '/' );

		if( i < 0 )
			throw new IllegalArgumentException( "Not a path: " + path );

		return ( i == 0 ) ? "/" : path.substring( 0, i );
	}

	/**
	 * Searches from index 1 to skip the leading slash, so "/a/b" gives "/b" and "/a" gives "/".
	 */
	static String popLeft( String path ) {
		if( "/".equals( path ) )
			return "/";

		int i = path.indexOf( '/', 1 );
		return ( i < 0 ) ? "/" : path.substring( i );
	}

	static boolean isPath( String s ) {
		return ( s != null && s.length() > 0 && s.charAt( 0 ) == '/' );
	}

	/**
	 * A trailing slash is stripped by recursing before the split, so "/a/b/" gives "/a".
	 */
	static String parentPath( String path ) {
		if( path == null )
			throw new NullPointerException( "Null path." );
		if( !Path.isPath( path ) )
			throw new IllegalArgumentException( "Not a path: " + path );

		int i = path.lastIndexOf( '/' );
		return ( i == 0 )
				? "/"
				: ( i == path.length() - 1 )
						? parentPath( path.substring( 0, i ) )
						: path.substring( 0, i );
	}

	/**
	 * Ignores trailing slashes, so "/a/b/" gives "b".
	 */
	static String name( String path ) {
		if( path == null )
			throw new NullPointerException( "Null path." );
		if( !Path.isPath( path ) )
			throw new IllegalArgumentException( "Not a path: " + path );
		if( path.length() == 1 )
			throw new IllegalArgumentException( "Root path has no name." );
		if( path.endsWith( "/" ) )
			return name( path.substring( 0, path.length() - 1 ) );
		return path.substring( path.lastIndexOf( '/' ) + 1, path.length() );
	}

	/**
	 * Joins names without checking them, so ("a","b") gives "/a/b".
	 */
	public static String construct(String ... names) {
		if (names.length == 0)
			return "/";
		StringBuilder path = new StringBuilder();
		for (String name : names)
			path.append("/").append(name);
		return path.toString();
	}

}
