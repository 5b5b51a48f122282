package com.tortenex.ws.attachment.multipart;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StreamPumper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Represents a multipart/form-data body and provides accessors for different parts.
 *
 */
public class MultipartFormData {

	private static final String CLASS = MultipartFormData.class.getName();
	private static Logger s_log  = LogManager.getLogger(CLASS);

	/**
	 * Parts in body order. getPart and getParameterValue return the first match, so they rely on
	 * this order.
	 */
	private final List<Part> m_parts;

    /**
     * Constructs a multipart/form-data body from the given parts.
     */
    MultipartFormData(final List<Part> parts) {
        // Keeps the given list itself, not a copy, so later changes to that list show through
        // every accessor.
        m_parts = parts;
    }

    /**
     * Returns all parts, including file parts and parameters.
     *
     * @return All parts
     */
    public Part[] getParts() {
        // Each call builds a new array, so changing the result leaves the stored parts as they
        // are.
        return m_parts.toArray(new Part[m_parts.size()]);
    }

    /**
     * Returns all part names, including file parts and parameters.
     *
     * @return All part names
     */
    public String[] getPartNames() {
    	ArrayList<String> partNames = new ArrayList<String>();
    	for(Part part :m_parts) {
    		partNames.add(part.getName());
    	}
        return partNames.toArray(new String[partNames.size()]);
    }

    /**
     * Returns the part with the specified name.
     *
     * @param name
     *            Name of the part
     * @return The part or null
     */
    public Part getPart(final String name) {
    	// A null name matches nothing, so a part whose name is null can only be reached through
    	// getParts.
    	if (name == null) {
    		return null;
    	}

    	for(Part part : m_parts) {
    		// Only the first part with this name is returned. Later parts with the same name are
    		// reachable through getParts or getParameterValues.
    		if (name.equals(part.getName())) {
    			return part;
    		}
    	}
        return null;
    }

    /**
     * Returns all file parts.
     *
     * @return File parts
     */
    public Part[] getFileParts() {
    	ArrayList<Part> fileParts = new ArrayList<Part>();
    	for(Part part : m_parts) {
    		// A part is a file part exactly when it has a filename, even an empty one.
    		if(part.isFilePart()) {
    			fileParts.add(part);
    		}
    	}
        return fileParts.toArray(new Part[fileParts.size()]);
    }

    /**
     * Returns all files.
     *
     * @return Files
     */
    public File[] getFiles() {
    	ArrayList<File> files = new ArrayList<File>();
    	for(Part part : m_parts) {
    		if(part.isFilePart()) {
    			// The parser pages every file part out to disk, so parsed file parts have a file
    			// here.
    			files.add(part.getFile());
    		}
    	}
        return files.toArray(new File[files.size()]);
    }

    /**
     * Returns all parameter parts.
     *
     * @return Parameter parts
     */
    public Part[] getParameterParts() {
    	ArrayList<Part> parameterParts = new ArrayList<Part>();
    	for(Part part : m_parts) {
    		if(!part.isFilePart()){
    			parameterParts.add(part);
    		}
    	}
        return parameterParts.toArray(new Part[parameterParts.size()]);
    }

    /**
     * Returns all parameter names.
     *
     * @return Parameter names
     */
    public String[] getParameterNames() {
    	ArrayList<String> parameterNames = new ArrayList<String>();
    	for(Part part : m_parts) {
    		if(!part.isFilePart()) {
    			parameterNames.add(part.getName());
    		}
    	}
        return parameterNames.toArray(new String[parameterNames.size()]);
    }

    /**
     * Returns the value of the first part with the specified name.
     *
     * @param name
     *            Name of the part
     * @return Value of the first part with the specified name
     */
    public String getParameterValue(final String name) {
        if (name == null) {
            return null;
        }

    	for(Part part : m_parts) {
    		if (!part.isFilePart() && name.equals(part.getName())) {
    			//Note that we return the value of only the first occurance of this parameter.
                return getParameterValue(part);
    		}
    	}
        return null;
    }

    /**
     * Returns the values of all parts with the specified name.
     *
     * @param name
     *            Name of the part
     * @return Values of all part with the specified name
     */
    public String[] getParameterValues(final String name) {
        if (name == null) {
            return null;
        }

    	ArrayList<String> parameterValues = new ArrayList<String>();
    	for(Part part : m_parts) {
    		if (!part.isFilePart() && name.equals(part.getName())) {
    			// One value per matching part, in body order. No match gives an empty array; only
    			// a null name gives null.
    			parameterValues.add(getParameterValue(part));
    		}
    	}
        return parameterValues.toArray(new String[parameterValues.size()]);
    }

    /**
     * Releases all resources allocated by this object. In particular, all temporary files are deleted.
     */
    public void destroy() {
        // The files of file parts and of paged-out parts are deleted here. A failed delete is
        // logged and the loop goes on.
        for (final Part part : m_parts) {
            if (!part.isFilePart() && !part.isPagedOut()) {
                continue;
            }
            final File f = part.getFile();
            if (!f.delete()) {
            	s_log.warn("Unable to delete file " + f.getPath());
            }
        }
    }

	/**
	 * Decodes with the charset named in the part's content type. Falls back to the platform
	 * default charset when none is named or the name is not supported.
	 */
	private static String getParameterValue(final Part part) {

		final byte[] bytes = getBytes(part);
		final String charset = getCharset(part.getContentType());
		try {
			return charset != null ? new String(bytes, charset) : new String(bytes);
		} catch (final UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

    // Get charset from the content type, or null if there is none.
    private static String getCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        // Checks each ';'-separated attribute in turn. For "text/plain; charset=\"UTF-8\"" this
        // yields UTF-8. The "charset=" match is case sensitive.
        int index = contentType.indexOf(';');
        while (index > 0) {
            String charsetAttr = contentType.substring(index + 1).trim();
            if (charsetAttr.startsWith("charset=")) {
                // 8 is the length of "charset=".
                String charset = charsetAttr.substring(8);
                final int end = charset.indexOf(';');
                if (end >= 0) {
                    charset = charset.substring(0, end).trim();
                }
                if (charset.startsWith("\"")) {
                    // A leading quote makes this drop the first and the last character.
                    charset = charset.substring(1, charset.length() - 1);
                }
                return charset;
            } else {
                contentType = contentType.substring(index + 1);
            }
            index = contentType.indexOf(';');
        }

        return null;
    }


	private static byte[] getBytes(final Part part) {
		try {
			// Paged-out parts are read back from their file, so the value covers all of the data.
			if(part.isPagedOut()) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StreamPumper.pump(new FileInputStream(part.getFile()), baos);
				return baos.toByteArray();
			} else {
				return part.getBytes();
			}
		} catch (final IOException e) {
			return null;
		}
	}

}
