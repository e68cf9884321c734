package pcms2.framework.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Collection of handy functions which make reflection a breeze.
 * 
 */
public class Reflection {
    
    private Reflection () {
    }

    /**
     * Push-down list of Fields to work on.
     */
    public static class FieldList {

        /**
         * The field.
         */
        public final Field field;

        /**
         * The target of 'field'.
         */
        public final Object target;

        /**
         * The rest list (if there is one).
         */
        public FieldList next;

        /**
         * Creates a new list with only one element.
         * @param field The field.
         * @param target The target.
         */
        public FieldList (Field field, Object target) {
            // Accepts only fields that plain Field.get and set can reach: public, non-final and
            // non-static, with every declaring class out to the top level public. Anything else
            // fails here rather than at first access.
            if (field == null) 
                throw new NullPointerException("Field is null");
            if (target == null)
                throw new NullPointerException("Target is null");

            // check if field is useful to us at all            
            int mod = field.getModifiers();
            if (Modifier.isFinal(mod))
                throw new IllegalArgumentException("Field is final");
            if (Modifier.isStatic(mod))
                throw new IllegalArgumentException("Field is static");
            if (!Modifier.isPublic(mod))
                throw new IllegalArgumentException("Field is not public");
            
            // check if declaring classes are public (needed to access first-level fields)
            for (Class declaring_class = field.getDeclaringClass(); 
                 declaring_class != null; 
                 declaring_class = declaring_class.getDeclaringClass()
            )
                if (!Modifier.isPublic(declaring_class.getModifiers()))
                    throw new IllegalArgumentException("Declaring class is not public");
            
            this.field = field;
            this.target = target;
            
            try {
            	// A probe read. It also throws IllegalArgumentException if target is not an
            	// instance of the field's declaring class. The checks above rule out
            	// IllegalAccessException.
            	field.get(target);	// check if field is accessible
            }
            catch (IllegalAccessException e) {
                throw new InternalError("Cannot happen here: " + e);
            }
        }
    
        /**
         * Creates a new push-down list with one element followed by <code>next</code>.
         * @param field The field.
         * @param target The target.
         * @param next The rest list.
         */
        public FieldList (Field field, Object target, FieldList next) {
            this(field, target);
            // The new element goes in front of next.
            this.next = next;
        }
        
        /**
         * Sets the referenced field to the specified value.
         * @param value The value.
         */
        public final void set (Object value) {
            try {
                // A value of the wrong type makes Field.set throw IllegalArgumentException. A
                // primitive field takes the matching wrapper and rejects null.
                field.set(target, value);
            }
            catch (IllegalAccessException e) {
                throw new InternalError("Cannot happen here: " + e);
            }
        }
        
        /**
         * Retrieves the current value stored in the referenced field.
         * @return The value.
         */
        public final Object get () {
            try {
                return field.get(target);
            }
            catch (IllegalAccessException e) {
                throw new InternalError("Cannot happen here: " + e);
            }
        }
    }

    /**
     * Gathers a list of Fields declared as 'type' or a subtype of it and returns
     * them in a push-down list (linked list).
     * 
     * @param type The target type to look for.
     * @param target The target to scan for Fields.
     * @param next The rest list (can be <code>null</code>).
     * @return The top of the, possibly newly created, push-down list.
     */
    public static FieldList getFieldList (Class type, Object target, FieldList next) {
        if (type == null) 
            throw new NullPointerException("Type is null");
        if (target == null)
            throw new NullPointerException("Target is null");
        
        // Uses the runtime class of target, not any declared type.
        Class target_class = target.getClass();

        // check for public declaring classes (again - just like FieldList constructor)
        for (Class declaring_class = target_class; 
             declaring_class != null; 
             declaring_class = declaring_class.getDeclaringClass()
        )
            if (!Modifier.isPublic(declaring_class.getModifiers()))
                throw new IllegalArgumentException("Declaring class is not public");
        
        // getFields also returns inherited public fields.
        Field [] fields = target_class.getFields();
        for (int i=0; i<fields.length; ++i) {
            Field f = fields[i];
            int mod = f.getModifiers();                
            // An inherited field may be declared in a class that is not public.
            boolean public_declaring = true;
            for (Class c = f.getDeclaringClass(); c != null; c = c.getDeclaringClass())
                public_declaring &= Modifier.isPublic(c.getModifiers());
            // Same filter as the FieldList constructor, so it does not reject what passes here.
            // Matches fields declared as type or a subtype of it. A primitive field matches only
            // if type is that primitive class.
            if (public_declaring && !Modifier.isFinal(mod) && !Modifier.isStatic(mod) && Modifier.isPublic(mod) && type.isAssignableFrom(f.getType()))
                next = new FieldList(f, target, next);
        }
        
        return next;
    }
}
