// Test-only stand-in: Robolectric's ShadowImageDecoder (LEGACY graphics) has no body for the SDK 35 native
// nCreate(FileDescriptor, long, boolean, Source), so ImageView.setImageURI of a file or content uri (the business logo)
// gets a null decoder and throws. This reads the file's bytes and hands them to the byte-array decoder Robolectric has.
// Everything else is Robolectric's ShadowImageDecoder. Registered in src/test/resources/robolectric.properties.
package stubs.imagen

import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(value = ImageDecoder::class, isInAndroidSdk = false, minSdk = 28)
class ShadowImageDecoderArchivo : ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @Implementation(minSdk = 35)
        protected fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder {
            val stream = FileInputStream(fd) // not closed: the caller owns the descriptor
            val bytes = if (length >= 0) stream.readNBytes(length.toInt()) else stream.readAllBytes()
            return ReflectionHelpers.callInstanceMethod(
                ImageDecoder.createSource(bytes), "createImageDecoder", from(Boolean::class.javaPrimitiveType, preferAnimation)
            )
        }
    }
}
