package unnamed;

// ClassLoader that resolves classes through the system class loader.
public class ParentFirstClassLoader extends ClassLoader
{
    // Reuse an already loaded class, else ask the system class loader.
    public Class loadClass(
        String name)
        throws ClassNotFoundException
    {
        // Defines no classes itself; a miss propagates as ClassNotFoundException from
        // findSystemClass.
        Class result = findLoadedClass(name);

        if (result==null)
            result = findSystemClass(name);

        resolveClass(result);
        return result;
    }
}
