// Stand-in for jetpass's Spring helpers: beans come from the application context that Hub runs in.
package jetbrains.jetpass.spring

import kotlin.properties.ReadOnlyProperty
import org.springframework.context.ApplicationContext

object SpringUtils {
    lateinit var applicationContext: ApplicationContext

    /** A property delegate giving the bean of the property's type. */
    inline fun <reified T : Any> bean() = ReadOnlyProperty<Any?, T> { _, _ -> applicationContext.getBean(T::class.java) }
}
