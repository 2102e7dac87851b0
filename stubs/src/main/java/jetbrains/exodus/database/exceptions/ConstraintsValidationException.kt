// Stand-ins for Xodus DNQ's constraint exceptions: the display message of a property's violation
// reaches whoever made the change.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.database.TransientEntity

class SimplePropertyValidationException(
    message: String,
    val displayMessage: String,
    val entity: TransientEntity,
    val propertyName: String,
) : RuntimeException(message)

class ConstraintsValidationException(cause: SimplePropertyValidationException) :
    RuntimeException(cause.displayMessage, cause)
