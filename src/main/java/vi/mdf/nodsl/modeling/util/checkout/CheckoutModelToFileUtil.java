/*
 * Writes a checkout model twice into a "checkoutmodel" directory under the Eclipse instance
 * location. One copy is a binary .ser file filled by the model's own write method, and the other
 * is a .txt file holding its toString text. The directory is created when missing. If creating it
 * fails, the exception is logged and neither file is written. Each writer catches and logs its own
 * exception, so a failure in the binary dump does not stop the text dump. Existing files of the
 * same name are overwritten.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.log.Log;
import aquintos.mdf.checkout.model.ICheckoutModelAccess;
import aquintos.utilities.fileaccess.FileUtil;
import aquintos.utilities.io.NestedObjectOutput;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.Platform;

@SuppressWarnings("restriction")
public class CheckoutModelToFileUtil {
	
	public static final String CHECKOUT_MODEL_DIRECTORY = "checkoutmodel";
	public static final String CHECKOUT_MODEL_FILENAME = "CheckOutModel";
	
	public static Path getCheckoutModelPath() {
		// The result is the instance location's file path with the directory name appended, for
		// example "<workspace>/checkoutmodel"; nothing is created here.
		return FileUtil.getFile(Platform.getInstanceLocation().getURL()).toPath().resolve(CHECKOUT_MODEL_DIRECTORY);
	}

	private static Path createCheckoutModelDirectory(Path checkoutModelPath) throws IOException {
		Files.createDirectories(checkoutModelPath);
		return checkoutModelPath;
	}
	
	public static void saveCheckoutModelToFile(ICheckoutModelAccess checkoutModel) {
		Path checkoutModelPath = getCheckoutModelPath();
		
		// Files.createDirectories also creates missing parent directories.
		if (!checkoutModelPath.toFile().exists()) {
			try {
				createCheckoutModelDirectory(checkoutModelPath);
			} catch (IOException e) {
				Log.logException("", e);
				return;
			}
		}
		
		writeCheckoutModelAsSer(checkoutModel, checkoutModelPath);
		
		writeCheckoutModelAsTxt(checkoutModel, checkoutModelPath);
	}


	private static void writeCheckoutModelAsSer(ICheckoutModelAccess checkoutModel, Path checkoutModelPath) {
		File checkoutModelFile = checkoutModelPath.resolve(CHECKOUT_MODEL_FILENAME + ".ser").toFile();
		
		// The file stream is wrapped in a buffer and handed to NestedObjectOutput, which builds
		// the ObjectOutputStream; try-with-resources closes the stream even when write throws.
		try (NestedObjectOutput<ObjectOutputStream> outputStream = new NestedObjectOutput<>(ObjectOutputStream::new,
				new BufferedOutputStream(new FileOutputStream(checkoutModelFile)))) {
			
			checkoutModel.write(outputStream);
			
		} catch (Exception e) {
			Log.logException("", e);
		}
		
	}
	
	private static void writeCheckoutModelAsTxt(ICheckoutModelAccess checkoutModel, Path checkoutModelPath) {
		File checkoutModelFile = checkoutModelPath.resolve(CHECKOUT_MODEL_FILENAME + ".txt").toFile();
		
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(checkoutModelFile));) {

			// The text is encoded as ISO-8859-1, so characters outside that set cannot be written
			// as themselves; OutputStreamWriter replaces unmappable characters.
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1))) {
				bw.write(checkoutModel.toString());
			}
			
			out.flush();
		} catch (IOException e) {
			Log.logException("", e);
		}
	}
		
}
