package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.IProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * Stub class to serialize a property, using the {@link Externalizable} interface.
 */
public abstract class APropertySerializer implements Externalizable {

    /**
     * The name of the property that will be registered.
     */
    protected String name;

    /**
     * The java bean like properties path of the property.
     */
    protected String expression;

    /**
     * Needed by externalisation.
     */
    protected APropertySerializer() {
    }

    /**
     * Constructor.
     */
    protected APropertySerializer(String name, String expression) {
        this.name = name;
        this.expression = expression;
    }

    /**
     * Creates the {@link IProperty}.
     *
     * @return the newly created {@link IProperty}
     */
    protected abstract IProperty createProperty() ;

    /**
     * Create the {@link IProperty} when resolving the stub.
     *
     * @return the {@link IProperty} created with the values of the stub
     * @throws ObjectStreamException
     */
    public Object readResolve() throws ObjectStreamException {
        // The deserialized stub is replaced by a freshly built property. The stream therefore
        // carries only the name and the expression.
        return createProperty();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match the read order in readExternal: name first, then expression.
        out.writeObject(this.name);
        out.writeObject(this.expression);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.name = (String) in.readObject();
        this.expression = (String) in.readObject();
    }

}
