package com.belraro.common.concepts.exclusions;

import com.google.gson.JsonElement;
import com.google.gson.stream.MalformedJsonException;
import com.belraro.common.concepts.bare.BareExclusion;
import com.belraro.common.concepts.bare.BareExclusionsMap;
import com.belraro.common.functions.GsonFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsed form of a .belraro file. A parse failure does not throw on load. It is kept in error and
 * raised only when validate() is called.
 */
public class DotBelraro implements GsonFunctions.PostProcessable {
    private final static Logger log = LoggerFactory.getLogger( DotBelraro.class );

    private final BareExclusionsMap exclusions;

    private final String error;

    /**
     * Gson uses this constructor when deserializing, so a file with no exclusions still gets a
     * non-null empty map and a null error.
     */
    @SuppressWarnings( "unused" )
    private DotBelraro() {
        this.exclusions = new BareExclusionsMap();
        this.error = null;
    }

    public DotBelraro( BareExclusionsMap exclusions, String error ) {
        this.exclusions = exclusions;
        this.error = error;
    }

    public boolean isEmpty() {
        // Only the exclusions are counted, so an instance that carries a parse error is also
        // empty.
        return exclusions.size() == 0;
    }

    public BareExclusionsMap exclusions() {
        return exclusions;
    }

    public JsonElement toJson() {
        return GsonFunctions.gson.toJsonTree( this );
    }

    /**
     * Loads in memory a {@link DotBelraro} instance from a file stored in the
     * provided folder.
     * 
     * @param folder
     *             the folder where the {@code .belraro} file is stored
     * @return returns a non null {@link DotBelraro} instance
     * @throws IOException
     * @throws MalformedJsonException
     */
    public static DotBelraro loadFromFolder( File folder ) throws IOException, MalformedJsonException {
        return loadFromFile( new File( folder, ".belraro" ) );
    }

    /**
     * Loads in memory a {@link DotBelraro} instance from the provided
     * {@link File}.
     * 
     * @param info
     *             the {@code .belraro} file to load (must be an existing text
     *             file, not a folder)
     * @return returns a non null {@link DotBelraro} instance
     * @throws MalformedJsonException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static DotBelraro loadFromFile( File info ) throws MalformedJsonException, IOException, FileNotFoundException {
        // A missing file is not an error, and the caller gets an empty instance.
        if ( !info.exists() ) {
            return empty();
        }
        if ( info.isDirectory() ) {
            log.warn( ".belraro should be a file, but a folder was found at {}", info );
            return empty();
        }
        // try-with-resources closes the reader even when parsing fails. FileReader decodes with
        // the platform default charset.
        try ( Reader reader = new BufferedReader( new FileReader( info ) ) ) {
            DotBelraro meta = loadInternal( reader );
            // Gson returns null for an empty document, so an empty file also gives an empty
            // instance.
            return meta == null ? empty() : meta;
        }
    }

    /**
     * Reads and parses the JSON extracting a meta file structure encoding info on
     * what to include/ignore.
     * 
     * @param reader
     *             a valid {@link Reader} (invalid JSON syntax results in an
     *             empty instance carrying the parsing error)
     * @return a parsed meta file instance (may be null)
     * @throws MalformedJsonException
     */
    private static DotBelraro loadInternal( Reader reader ) throws MalformedJsonException {
        // Every exception is caught below, so this method does not throw despite its signature.
        // Bad JSON becomes an empty instance whose error is the exception message.
        try {
            return GsonFunctions.gson.fromJson( reader, DotBelraro.class );
        } catch ( Exception ex ) {
            // this means that the JSON could not be parsed to a valid meta instance
            log.warn( "Unable to parse the .belraro file", ex );
            return emptyWithError( ex.getMessage() );
        }
    }

    public void validate() throws MalformedJsonException {
        // A stored parse error is reported before the exclusions themselves are checked.
        if ( error != null ) {
            throw new MalformedJsonException( error );
        }
        this.exclusions.validate();
    }

    /**
     * Returns a default/empty {@link DotBelraro} instance. This is never
     * {@code null}, can be used without checks.
     * 
     * @return a default meta file
     */
    public static DotBelraro empty() {
        // Each call builds a new instance, so changes to one caller's map are never seen by
        // another.
        return new DotBelraro();
    }

    /**
     * Returns a default/empty {@link DotBelraro} instance but containing some
     * errors recoded from somewhere else.
     * 
     * @param error
     *             the parsing error (cannot be null, use
     *             {@link #empty()} instead)
     * @return a default meta file
     */
    private static DotBelraro emptyWithError( String error ) {
        return new DotBelraro( new BareExclusionsMap(), error );
    }

    /**
     * Trampoline method to convert an object to JSON.
     * 
     * @param obj
     *             an object
     * @return a JSON
     */
    static <T> String toJson( T obj ) {
        return GsonFunctions.gson.toJson( obj );
    }

    /*
     * All exclusions have an internal ID to uniquely identify them.
     * This is not part of the .belraro file so we need to go through all of them
     * and assign one.
     * 
     * @see com.belraro.common.functions.GsonFunctions.PostProcessable#postProcess
     * ()
     */
    @Override
    public void postProcess() {
        // IDs are not stored in the file, so each exclusion gets one here after parsing. CVEs,
        // advices and libraries all use the security domain.
        exclusions.getLicensing().stream().forEach( idGeneratorForLicensing );
        exclusions.getStability().stream().forEach( idGeneratorForStability );
        exclusions.getSecurity().getCves().stream().forEach( idGeneratorForSecurity );
        exclusions.getSecurity().getAdvices().stream().forEach( idGeneratorForSecurity );
        exclusions.getSecurity().getLibraries().stream().forEach( idGeneratorForSecurity );
    }

    /**
     * These consumers hold no state, so one shared instance per domain is enough.
     */
    private final static Consumer<BareExclusion> idGeneratorForSecurity = new Consumer<BareExclusion>() {
        public void accept( BareExclusion bare ) {
            bare.autoAssignId( BareExclusion.Domain.security );
        }
    };

    private final static Consumer<BareExclusion> idGeneratorForLicensing = new Consumer<BareExclusion>() {
        public void accept( BareExclusion bare ) {
            bare.autoAssignId( BareExclusion.Domain.licensing );
        }
    };

    private final static Consumer<BareExclusion> idGeneratorForStability = new Consumer<BareExclusion>() {
        public void accept( BareExclusion bare ) {
            bare.autoAssignId( BareExclusion.Domain.stability );
        }
    };
}
