package unnamed;

import elrerix.ElreRix;

import ralrodor.RalroDor;

/**
 * A vertex core and a triangle filler with their colours and texture slots. intensity scales the
 * light sum (256 is 1.0) and maxIntensity caps it.
 */
public class Material
{
    public String name;
    public ElreRix elreRix;
    public RalroDor ralroDor;
    public Texture textures[] = new Texture[0];
    public int ambient;
    public int diffuse = 0xffffff;
    public int specular = 0xffffff;
    public float power = 16;
    public int intensity = 256;
    public int maxIntensity = 256;

    public Material(final ElreRix elreRix, final RalroDor ralroDor)
    {
        this.elreRix = elreRix;
        this.ralroDor = ralroDor;
    }
}
