/*
 * Parses a line-based text scene description, in which each keyword follows a '*', into a Scene
 * tree of nodes, meshes and materials. parse reads the input line by line and shares the current
 * line and the read position with the small readers advanceToStar, readInt, readFloat, readQuoted
 * and readTriple, each of which moves pos past what it consumes. Each recognised keyword updates
 * state local to parse: the material array, the current node and mesh, the raw vertex and
 * texture-coordinate lists, and the per-face triangle records. Keywords must therefore arrive in
 * dependency order, such as counts before their lists and faces before their texture faces.
 * Materials are looked up in the table passed to the constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class SceneParser
{
  private static final String[] KEYWORDS = { "MATERIAL_COUNT", "MATERIAL", "MATERIAL_AMBIENT", "MATERIAL_DIFFUSE", "MATERIAL_SPECULAR", "BITMAP", "GEOMOBJECT", "NODE_TM", "TM_ROW0", "TM_ROW1", "TM_ROW2", "TM_ROW3", "MESH", "MESH_NUMVERTEX", "MESH_NUMFACES", "MESH_VERTEX_LIST", "MESH_VERTEX", "MESH_FACE_LIST", "MESH_FACE", "MESH_NUMTVERTEX", "MESH_TVERTLIST", "MESH_TVERT", "MESH_NUMTVFACES", "MESH_TFACELIST", "MESH_TFACE", "MESH_NUMCVERTEX", "MESH_NORMALS", "MESH_FACENORMAL", "MESH_VERTEXNORMAL", "MATERIAL_REF", "SCENE_ENVMAP", "MATERIAL_NAME" };
  /**
   * Maps each keyword to its position in KEYWORDS, and the case labels in parse are those
   * positions, so reordering KEYWORDS changes which case runs.
   */
  private static Hashtable KEYWORD_IDS = new Hashtable(KEYWORDS.length);
  /**
   * Head of the node list: each GEOMOBJECT node is pushed in front of it, and parse hands the list
   * to root.children at end of input.
   */
  public ListNode lastNode;
  public String name;
  public Scene root = new Scene();
  /**
   * Name-to-Material table from which parse reads the entry "default" and the entries named by
   * MATERIAL_NAME.
   */
  public Hashtable namedMaterials;
  /**
   * Grows by each MESH_NUMFACES count, so it holds the total number of faces read across all
   * meshes.
   */
  public int vertexOffset;
  public int[] ids;
  public int[] background;
  
  static  {
    int i = 0;
    while (i < KEYWORDS.length)
    {
      KEYWORD_IDS.put(KEYWORDS[i], new Integer(i));
      i += 1;
    }
  }
  
  public SceneParser(Hashtable paramHashtable)
  {
    this.namedMaterials = paramHashtable;
  }
  
  public String line;
  public int pos;
  
  public boolean advanceToStar() {  
	  // Moves pos just past the next '*'. It returns false when the line ends first or when that
	  // '*' is the last character, but parse ignores the result and relies on pos reaching the end
	  // of the line instead.
	  do {
		 if (pos >= line.length()) {
			  return false;
		  }
		  
		  pos += 1;
	 } while (line.charAt(pos - 1) != '*');
	  
	  return pos < line.length();
  }
  
  public void skipSpaces() {  
	  // There is no bounds check here, so a non-blank character must follow pos on the line.
	  while ((line.charAt(pos) == ' ') || (line.charAt(pos) == '\t')) {
		  pos += 1;
	  }
  }
  
  public void skipToColon() {
	  // Leaves pos just after the next ':', which must exist on the line.
	  do
	  {
		  pos += 1;
	  } while (line.charAt(pos - 1) != ':');
  }
  
  public int numberLength(String paramString)
  {
	  int i = 0;
	 
	  // Counts the leading run of digits, '-' and '.', so "12.5 3" gives 4; an exponent letter or
	  // a '+' ends the run.
	  while ((i < paramString.length()) && (((paramString.charAt(i) >= '0') && (paramString.charAt(i) <= '9')) || (paramString.charAt(i) == '-') || (paramString.charAt(i) == '.'))) {
		  i += 1;
	  }
	  
	  return i;
  }
  
  public int readInt()
  {
    skipSpaces();
    String str = line.substring(pos, line.length());
    int i = numberLength(str);
    // Parses only the run that numberLength found and moves pos past it, leaving any ':' that
    // follows for skipToColon.
    int j = Integer.parseInt(str.substring(0, i));
    pos += i;
    return j;
  }
  
  public float readFloat()
  {
    skipSpaces();
    String str = line.substring(pos, line.length());
    int i = numberLength(str);
    float f = Float.valueOf(str.substring(0, i)).floatValue();
    pos += i;
    return f;
  }
  
  public String readQuoted()
  {
    String localString = null;
    
    // Skips to just past the opening quote, then scans j to one past the closing quote, so the
    // returned text excludes both quotes and pos ends after the closing one.
    do
    {
      pos += 1;
    } while (line.charAt(pos - 1) != '"');
    int j = pos;
    do
    {
      j += 1;
    } while (line.charAt(j - 1) != '"');
    
    localString = line.substring(pos, j - 1);
    pos = j;
    return localString;
  }
  
  public void readTriple(RawVertex paramRawVertex)
  {
    paramRawVertex.x = readFloat();
    paramRawVertex.y = readFloat();
    paramRawVertex.z = readFloat();
  }
  
  /**
   * Always returns 0 at end of stream; nodes reach root.children in reverse file order.
   */
  public int parse(DataInputStream paramDataInputStream) throws IOException
  {
    Material[] materiales = null;
    int materialActual = 0;
    Mesh malla = null;
    Scene nodo = null;
    int contadorMateriales = 0;
    int numVertices = 0;
    int numCaras = 0;
    int numCoordenadasTextura = 0;
    RawVertex[] vertices = null;
    TriangleBatch[] triangulos = null;
    RawVertex[] coordenadasTextura = null;
    int posVertice = 0;
    Vertex[] verticesArray = null;
    TriangleBatch triangulo = null;
    new RawVertex();
    Transform transformaciones = new Transform();
    transformaciones.setIdentity();
    new RawVertex();
    Transform nuevaTransformacion = transformaciones;
	
    //Obtener las líneas
    this.line = "";
    
    //Index de las posiciones del string
    this.pos = 0;
    
    while (true)
    {
      // A new line is read only once the current one is used up, so every keyword on one line gets
      // handled.
      if (this.pos >= this.line.length())
      {
        this.line = paramDataInputStream.readLine();
        if (this.line == null)
        {
          this.root.children = this.lastNode;
          return 0;
        }
        this.pos = 0;
      }
      
      // If the line has no further '*', pos ends at its length and the keyword becomes empty. No
      // key in the table is empty, so the lookup fails and the next line is read.
      advanceToStar();
      
      //La palabra clave termina en espacio o tabulador
      int fin = this.pos;
      while ((fin < this.line.length()) && (this.line.charAt(fin) != ' ') && (this.line.charAt(fin) != '\t')) {
        fin += 1;
      }
      String keyword = this.line.substring(this.pos, fin);
      this.pos = fin;
      
      // Unknown keywords, and known ones with no case such as TM_ROW0 or BITMAP, are skipped;
      // their arguments are passed over because the next pass looks for the next '*'.
      Object keywordId = KEYWORD_IDS.get(keyword);
      if (keywordId == null) {
        continue;
      }
      
      switch (((Integer)keywordId).intValue())
      {
      case 0:
        //Obtener número de materiales
        contadorMateriales = readInt();
        // Every slot starts as the table's "default" material, and MATERIAL_NAME may replace a
        // slot later.
        materiales = new Material[contadorMateriales];
        for (int n = 0; n < contadorMateriales; n++) {
          materiales[n] = ((Material)this.namedMaterials.get("default"));
        }
        continue;
      case 1:
        {
          //Obtener el material actual numerado
          materialActual = readInt();
          Material material = materiales[materialActual];
          continue;
        }
      case 6:
        {
          //Obtener nuevo nodo
          ListNode nodoLista = new ListNode();
          // Later MESH keywords attach to this node until the next GEOMOBJECT.
          nodo = new Scene();
          nodoLista.value = nodo;
          nodoLista.next = this.lastNode;
          this.lastNode = nodoLista;
          continue;
        }
      case 12:
        {
          //Nueva malla del nodo actual
          malla = new Mesh();
          ListNode nodoMalla = new ListNode();
          nodoMalla.value = malla;
          // Without an earlier MATERIAL_COUNT the mesh gets its own empty material; otherwise only
          // MATERIAL_REF sets its material.
          if (contadorMateriales == 0) {
            malla.material = new Material(null, null);
          }
          // Needs a GEOMOBJECT before it. Meshes are also prepended, so a node's meshes end up in
          // reverse order.
          nodoMalla.next = nodo.meshes;
          nodo.meshes = nodoMalla;
          continue;
        }
      case 13:
        //Obtener número de vértices
        numVertices = readInt();
        continue;
      case 14:
        //Obtener número de tríangulos
        numCaras = readInt();
        this.vertexOffset += numCaras;
        continue;
      case 15:
        //Cargar lista de vértices
        vertices = new RawVertex[numVertices];
        for (int n = 0; n < numVertices; n++) {
          vertices[n] = new RawVertex();
        }
        continue;
      case 16:
        //Obtener un vértice
        readTriple(vertices[readInt()]);
        continue;
      case 17:
        //Cargar lista de caras
        malla.allocateVertices(numCaras * 3);
        posVertice = 0;
        verticesArray = malla.vertices;
        triangulos = new TriangleBatch[numCaras];
        for (int n = 0; n < numCaras; n++) {
          triangulos[n] = new TriangleBatch();
        }
        // Identity indices, because vertices are already unrolled per face; as shorts read back
        // unsigned, they reach 65535.
        malla.allocateIndices(numCaras * 3);
        for (int n = 0; n < malla.indices.length; n++) {
          malla.indices[n] = (short) n;
        }
        continue;
      case 18:
        //Obtener una cara, lista de índices de vértices
        triangulo = triangulos[readInt()];
        // For a face line such as "3: A: 0 B: 1 C: 2", readInt takes 3, this skipToColon passes
        // its ':', and each loop's skipToColon passes "A:", "B:" or "C:" before reading the vertex
        // index.
        skipToColon();
        for (int n = 0; n < 3; n++)
        {
          skipToColon();
          triangulo.triangleIndices[n] = readInt();
          // The position is the raw vertex passed through nuevaTransformacion, the identity set
          // above, and the source index is kept in triangleIndices for matching in
          // MESH_VERTEXNORMAL.
          Vector3 punto = nuevaTransformacion.apply(new Vector3(vertices[triangulo.triangleIndices[n]].x, vertices[triangulo.triangleIndices[n]].y, vertices[triangulo.triangleIndices[n]].z));
          verticesArray[posVertice] = new Vertex();
          verticesArray[posVertice].x = punto.x;
          verticesArray[posVertice].y = punto.y;
          verticesArray[posVertice].z = punto.z;
          triangulo.triangleVertices[n] = verticesArray[posVertice++];
        }
        continue;
      case 19:
        //Obtener número de coordenadas de textura
        numCoordenadasTextura = readInt();
        continue;
      case 20:
        //Cargar lista de coordenadas de textura
        coordenadasTextura = new RawVertex[numCoordenadasTextura];
        for (int n = 0; n < numCoordenadasTextura; n++) {
          coordenadasTextura[n] = new RawVertex();
        }
        continue;
      case 21:
        //Obtener coordenada de textura
        readTriple(coordenadasTextura[readInt()]);
        continue;
      case 24:
        //Cargar índices de coordenadas de textura
        triangulo = triangulos[readInt()];
        for (int n = 0; n < 3; n++)
        {
          int indiceTextura = readInt();
          triangulo.triangleVertices[n].texU[0] = coordenadasTextura[indiceTextura].x;
          // V is flipped, so a stored y of 0.25 becomes 0.75. The face's MESH_FACE line must come
          // first, because this writes into the vertices that line created.
          triangulo.triangleVertices[n].texV[0] = (1.0F - coordenadasTextura[indiceTextura].y);
        }
        continue;
      case 27:
        //Obtener siguiente triangulo
        triangulo = triangulos[readInt()];
        continue;
      case 28:
        {
          //Obtener normal de un vértice del triangulo actual
          int indiceVertice = readInt();
          int n;
          // Finds the first corner of the current face whose source vertex index matches; only
          // that corner receives the normal.
          for (n = 0; (n < 3) && (triangulo.triangleIndices[n] != indiceVertice); n++) {}
          if (triangulo.triangleIndices[n] != indiceVertice) {
            continue;
          }
          Vertex vertice = triangulo.triangleVertices[n];
          RawVertex normal = new RawVertex();
          readTriple(normal);
          vertice.normal.x = normal.x;
          vertice.normal.y = normal.y;
          vertice.normal.z = normal.z;
          continue;
        }
      case 29:
        //Material referenciado
        malla.material = materiales[readInt()];
        continue;
      case 31:
        {
          //Obtener el material por nombre
          Object nombrado = this.namedMaterials.get(readQuoted());
          if (nombrado != null) {
            materiales[materialActual] = ((Material)nombrado);
          }
          continue;
        }
      default:
        continue;
      }
    }
  }
}
