// Stand-in for the payment SDK's object-factory initialisation interface, which is not served:
// a class that implements it is initialised by the factory once and kept while a() says true.
package com.phonepe.intent.sdk.core

import unnamed.InitializationConfig
import unnamed.ObjectFactory

interface ObjectFactoryInitializationStrategy {
    fun a(objectFactory: ObjectFactory, initializationConfig: InitializationConfig?)

    fun a(): Boolean
}
