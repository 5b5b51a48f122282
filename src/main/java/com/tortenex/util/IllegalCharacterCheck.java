package com.tortenex.util;

/**
 * Can be used to check strings for their content of characters. Checks for judged
 * characters that are valid or illegal to use.
 */
public final class IllegalCharacterCheck 
{	
	/**
	 * String containing all valid characters in one string. [0-9] = 0123456789
	 */
	public static final String VALID_CHARACTERS 
		= "[0-9][a-z][A-Z]"		 // digits and letters
		+ "[ !#$*-./=@^_`|~']"; // special characters
	
	/** Excluded characters */ 
	public static final String ILLEGAL_CHARACTERS = "";
	
	/**
	 * Illegal characters in a char array.
	 */
	private static char[] s_illegalCharArray = ILLEGAL_CHARACTERS.toCharArray();
	
	/**
	 * Returns true if the string does not contain any unauthorized character.
	 * @param testMe The string to parse
	 * @param testIllegalCharacters Ok to disqualify illegal characters.
	 * @return True for success
	 */
	public boolean stringOK(final String testMe, final boolean testIllegalCharacters)
	{
		// A null testMe throws NullPointerException here, and an empty string has no characters,
		// so it passes.
		char[] c = testMe.toCharArray();
		
		for(int i=0, s; i< c.length; i++)
		{
			// The block check runs for every character whatever testIllegalCharacters is, so the
			// flag only adds the list check.
			if(!unicodeBlockOK(c[i]))
			{
				return false;
			}
			
			if(testIllegalCharacters)
			{
				for(s=0; s<s_illegalCharArray.length;s++)
				{
					if(c[i]==s_illegalCharArray[s])
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true if the character is in the permitted range.
	 * Only Basic Latin is allowed.
	 * 
	 * @param c Character to check 
	 * @return c true if character is valid
	 */
	private boolean unicodeBlockOK(final char c)
	{
		boolean result = false;
		
		// Checked per char, so each surrogate half of a supplementary character falls outside
		// Basic Latin and is rejected; control characters such as tab are inside the block and
		// pass.
		if(Character.UnicodeBlock.of(c)==Character.UnicodeBlock.BASIC_LATIN)
		{
			result = true;
		}
		
		return result;
	}	
}
