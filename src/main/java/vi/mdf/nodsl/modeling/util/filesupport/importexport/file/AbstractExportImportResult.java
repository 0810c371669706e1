package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import aquintos.utilities.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFFile;

/**
 * Contains all results of one file export or import run.
 *
 * @param <T>
 * 
 *            <p>
 *            The implementation will take place in the filesupport-bundle to avoid a cycle, because the more abstract types are required there, but the more
 *            concrete ones in this bundle (e.g.FileExportResult#putFile(IFileResource, ExportStatus, File)).
 */
public abstract class AbstractExportImportResult<T>
{

    /**
     * Contains a process step error caused by a file.
     * 
     *        <p>
     *        The implementation will take place in the filesupport-bundle to avoid a cycle, because the more abstract types are required there, but the more
     *        concrete ones in this bundle (e.g.FileExportResult#putFile(IFileResource, ExportStatus, File)).
     */
    public static final class ZipError
    {

        /**
         * The erroneous file.
         */
        private MDFFile _file;

        /**
         * The erroneous path in the ZIP structure.
         */
        private String  _path;

        /**
         * The technical error message.
         */
        private String  _message;


        /**
         * Constructor
         *
         * <p>
         *
         * @param file
         *            the erroneous file
         * @param path
         *            the erroneous path in the ZIP structure
         * @param message
         *            the technical error message
         */
        public ZipError(MDFFile file, String path, String message)
        {
            // The superclass is Object, so this call has no effect.
            super();

            this._file = file;
            this._path = path;
            this._message = message;
        }


        /**
         * Gets the {@link #_file}.
         *
         * @return the _file
         */
        public MDFFile getFile()
        {
            return this._file;
        }


        /**
         * Gets the {@link #_path}.
         *
         * @return the _path
         */
        public String getPath()
        {
            return this._path;
        }


        /**
         * Gets the {@link #_message}.
         *
         * @return the _message
         */
        public String getMessage()
        {
            return this._message;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            // Uses the same three fields as equals, each null-safe, so equal errors hash alike. A
            // HashSet of ZipErrors therefore keeps only one entry per file, path and message.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this._file == null) ? 0 : this._file.hashCode());
            result = prime * result + ((this._message == null) ? 0 : this._message.hashCode());
            result = prime * result + ((this._path == null) ? 0 : this._path.hashCode());
            return result;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            ZipError other = (ZipError) obj;
            // Two null files count as equal. The same rule applies to message and path below.
            if (this._file == null)
            {
                if (other._file != null)
                {
                    return false;
                }
            } else if (!this._file.equals(other._file))
            {
                return false;
            }
            if (this._message == null)
            {
                if (other._message != null)
                {
                    return false;
                }
            } else if (!this._message.equals(other._message))
            {
                return false;
            }
            if (this._path == null)
            {
                if (other._path != null)
                {
                    return false;
                }
            } else if (!this._path.equals(other._path))
            {
                return false;
            }
            return true;
        }

    }

    /**
     * Contains all invalid files of the export or import process.
     */
    private final Set<T>               _invalidElements = new HashSet<>();

    /**
     * Lists file details and occurred exceptions.
     *
     */
    protected List<Pair<File, Throwable>> _zipErrors       = new ArrayList<>();
    /**
     * Initial Exception if any occurred during the operation.
     */
    private Exception                  _occurredException;


    /**
     * Protected, so only subclasses can create results.
     */
    protected AbstractExportImportResult()
    {
        // hide constructor
    }


    /**
     * Adds an invalid element.<br/>
     * 
     * @param file
     *            the invalid element
     */
    public void addInvalidElement(final T file)
    {

        // The elements are kept in a HashSet. Adding the same element twice keeps one entry, and
        // null is accepted.
        this._invalidElements.add(file);
    }


    /**
     * @return all invalid elements
     */
    public Set<T> getInvalidElements()
    {
        // Returns the live set, not a copy. Changes made by the caller alter this result.
        return this._invalidElements;
    }


    /**
     * Sets the {@link #_zipErrors}, if <code>errors</code> isn't <code>null</code>.
     *
     * @param errors
     *            New error list.
     */
    public void setZipErrors(List<Pair<File, Throwable>> errors)
    {
        // A null argument keeps the current list, which starts empty, so _zipErrors is never null.
        if(errors == null) {
            return;
        }
        // The list is stored as given, not copied. Later changes by the caller show up in
        // getZipErrors.
        this._zipErrors = errors;
    }


    /**
     * Transforms {@link #_zipErrors} from <code>List<Pair<File, Throwable>></code> to <code>Set<ZipError></code>.
     *
     * @return The transformed error list.
     */
    public abstract Set<ZipError> getZipErrors();


    /**
     * Sets the {@link #_occurredException}.
     *
     * @param e
     */
    public void setException(Exception e)
    {
        // Each call replaces the previous exception, and null clears it.
        this._occurredException = e;
    }


    public Exception getException()
    {
        // Null if no exception was set.
        return this._occurredException;
    }
}
