/*
 * Gson factory that takes over conversion for the classes given as classifiers and leaves every
 * other type to the next adapter in the chain. Writing walks each Kotlin member property,
 * optionally lowercasing the first letter of its name. Reading uppercases the first letter of each
 * key and then hands the object to the delegate.
 */
package com.rm.vcj.utils

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaType

class UnsignedAdapterFactory(vararg val classifiers: KClass<*>, val lowerCase: Boolean = false) : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
        // Fetched with this factory skipped, so the fallback and the read path never loop back
        // into this factory.
        val delegate = gson.getDelegateAdapter(this, type)

        // Matches on the exact raw Java class, so subclasses of a listed class are not handled
        // here and go to the delegate.
        val kc = this.classifiers.firstOrNull { it.java == type.rawType} ?: return delegate

        val elementTypeAdapter = gson.getAdapter(JsonElement::class.java)

        return object: TypeAdapter<Any>() {
            override fun write(writer: JsonWriter, value: Any) {
                writer.beginObject()
                for(p in kc.memberProperties) {
                    // With lowerCase set, a property named Red is written as red, and the rest of
                    // the name is kept.
                    val name = if(lowerCase) p.name[0].toString().lowercase() + p.name.substring(1) else p.name
                    writer.name(name)
                    val v = p.getter.call(value)
                    if (v == null) {
                        writer.nullValue()
                        continue
                    }
                    val classifier = p.returnType.classifier
                    // Unsigned property types go to their own serializers. Any other value is
                    // turned into a tree using the property's declared Java type, which keeps
                    // generic arguments, and is then written through the JsonElement adapter.
                    when (classifier) {
                        UByte::class -> UByteSerializer.write(writer, v)
                        UShort::class -> UShortSerializer.write(writer, v)
                        UInt::class -> UIntSerializer.write(writer, v)
                        ULong::class -> ULongSerializer.write(writer, v)
                        else -> gson.toJsonTree(v, p.returnType.javaType).let {
                            gson.getAdapter(JsonElement::class.java).write(writer, it)
                        }
                    }
                }
                writer.endObject()
            }

            override fun read(reader: JsonReader): Any {
                // asJsonObject throws if the input is not a JSON object, including JSON null.
                var j = elementTypeAdapter.read(reader).asJsonObject
                j = JsonObject().also {
                    for(key in j.keySet()) {
                        // The first letter is uppercased whatever lowerCase is set to, so a key
                        // written as red is read back as Red.
                        it.add(key[0].uppercase() + key.substring(1), j.get(key))
                    }
                }
                // The delegate builds the instance from the renamed tree, and the !! assertion
                // throws if it returns null.
                return delegate.fromJsonTree(j)!!
            }

        } as TypeAdapter<T>
    }
}
