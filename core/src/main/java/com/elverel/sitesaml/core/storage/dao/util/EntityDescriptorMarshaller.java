/*
 * Converts SAML metadata between OpenSAML EntityDescriptor objects and XML text, so an IdP
 * descriptor can be stored as a string and rebuilt later. toXml marshals the object into a freshly
 * built DOM document and serialises its root element. multipleFromXml parses text through the
 * injected parser pool and unmarshals the root element with the injected unmarshaller factory.
 * fromXml narrows that result to at most one descriptor. Checked marshalling, parsing and
 * transformer exceptions are wrapped in RuntimeException.
 */
package com.elverel.sitesaml.core.storage.dao.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EntityDescriptorMarshaller
{
   private final ParserPool m_parserPool;
   private final UnmarshallerFactory m_unmarshallerFactory;

   public EntityDescriptorMarshaller(ParserPool parserPool, UnmarshallerFactory unmarshallerFactory)
   {
      m_parserPool = parserPool;
      m_unmarshallerFactory = unmarshallerFactory;
   }

   public String toXml(EntityDescriptor entityDescriptor)
   {
      // Null in gives null out, so a configuration without an IdP descriptor is written as a null
      // column.
      if (entityDescriptor == null)
         return null;

      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();

         Document document = builder.newDocument();
         // Marshalling takes its factory from the global OpenSAML provider registry, not from the
         // factory passed to the constructor, so it depends on that registry's state.
         MarshallerFactory mf = XMLObjectProviderRegistrySupport.getMarshallerFactory();
         Marshaller marshaller = mf.getMarshaller(entityDescriptor);
         marshaller.marshall(entityDescriptor, document);
         return xmlToString(document.getDocumentElement());
      }
      catch (MarshallingException | ParserConfigurationException | TransformerException e)
      {
         throw new RuntimeException("Unable to persist the entity descriptor", e);
      }
   }

   public EntityDescriptor fromXml(String xmlString)
   {
      // Possible results: null input or an empty EntitiesDescriptor gives null, a single
      // descriptor is returned as is, and an EntitiesDescriptor with two or more entries throws
      // IllegalArgumentException.
      List<EntityDescriptor> entities = multipleFromXml(xmlString);
      if (entities.isEmpty())
         return null;
      if (entities.size() > 1)
      {
         throw new IllegalArgumentException("XML contained more than one EntityDescriptor");
      }
      return entities.get(0);
   }

   public List<EntityDescriptor> multipleFromXml(String xmlString)
   {
      if (xmlString == null)
         return Collections.emptyList();

      try
      {
         // Only the root element is unmarshalled, so its type decides the result. A lone
         // EntityDescriptor becomes a one-element list, an EntitiesDescriptor yields the
         // descriptors it contains, and any other root type is rejected.
         Document entityDescriptorDoc = m_parserPool.parse(new StringReader(xmlString));
         Element documentElement = entityDescriptorDoc.getDocumentElement();

         Unmarshaller unmarshaller = m_unmarshallerFactory.getUnmarshaller(documentElement);
         XMLObject xmlObject = unmarshaller.unmarshall(documentElement);

         if (xmlObject instanceof EntityDescriptor)
         {
            return Arrays.asList((EntityDescriptor) xmlObject);
         }
         else if (xmlObject instanceof EntitiesDescriptor)
         {
            return ((EntitiesDescriptor) xmlObject).getEntityDescriptors();
         }
         else
         {
            throw new RuntimeException("Unmarshalled XMLObject is not one of the expected types: " + xmlObject.getClass());
         }
      }
      catch (UnmarshallingException e)
      {
         throw new RuntimeException("Unable to unmarshall entity descriptor", e);
      }
      catch (XMLParserException e)
      {
         throw new RuntimeException("Invalid XML", e);
      }
   }

   private String xmlToString(Element documentElement) throws TransformerException
   {
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      // Setting OMIT_XML_DECLARATION to no keeps the XML declaration at the start of the output.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(documentElement), new StreamResult(writer));

      return writer.getBuffer().toString();
   }
}
