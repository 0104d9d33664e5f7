/*
 * Builds a SAML 2.0 Response carrying one bearer Assertion about an e-mail NameID, signs it with
 * XML digital signatures, and returns it base64-encoded. getSAMLResponse turns caller properties
 * into an internal JSON parameter set. buildSAMLResponse and buildSAMLAssertion turn that set into
 * OpenSAML objects and marshal them to an XML string. getSignedSAMLResponse then signs the
 * Assertion and, when asked, passes the result to getSignedSAMLMsg to sign the whole Response.
 * Each stage hands XML on as a string and parses it again, so the response and assertion IDs
 * generated at the start must match the ID attributes found at signing time. An expired
 * certificate is rethrown; other caught exceptions are logged and become a null result.
 */
package com.calvodex.idmf.fw.iamapps.server.sso;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml2.core.impl.StatusMessageBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class builds SAML response using opensaml api.
 */
public class SSOSAMLResponseBuilder extends SSOSAMLConstants {

    /**
     * One logger is shared by every method here; caught exceptions and the unsigned response XML
     * go to it.
     */
    private static final Logger LOGGER = Logger.getLogger("IDMFLogger");

    /**
     * Entry point that runs the whole pipeline: build, sign the assertion, optionally sign the
     * response, then base64-encode. EMAIL_ID, SAML_RESPONSE_ISSUER, PRIVATE_KEY, SHA_METHOD,
     * SIGNED_SAML_RESPONSE, CN_METHOD and CERTIFICATE are read with getString or getBoolean, so a
     * missing key throws into the generic catch and the method returns null.
     */
    public static String getSAMLResponse(JSONObject samlProps)throws CertificateExpiredException, Exception {
        try {
            String emailId = samlProps.getString("EMAIL_ID"); //"No I18N
			String responseIssuer = samlProps.getString("SAML_RESPONSE_ISSUER");
			String serviceurl = null;
            String assertionURL = null;
			// AssertionConsumerServiceURL and Audience fall back on each other. If only Audience
			// is given, it serves as both values. If only the ACS URL is given, it also becomes
			// the audience. At least one must be present, because _ACS_URL and _ASSRTION_URL are
			// later read with getString.
			if(samlProps.has("AssertionConsumerServiceURL")){
				serviceurl = samlProps.getString("AssertionConsumerServiceURL");
			}
            if(samlProps.has("Audience")){
                assertionURL = samlProps.getString("Audience");
                if(serviceurl == null){
                    serviceurl = assertionURL;
                    // This writes the derived ACS URL back into the caller's samlProps, so the
                    // caller sees the added key after the call.
                    samlProps.put("AssertionConsumerServiceURL",serviceurl);
                }
            }else if(serviceurl != null){
                assertionURL = serviceurl;
            }

            SecureRandomIdentifierGenerator generator = new SecureRandomIdentifierGenerator();
			// Two separate random identifiers are drawn. One names the Response and one names the
			// Assertion, and both are passed on to the signing step so it can mark the matching ID
			// attributes.
			String responseId = generator.generateIdentifier().trim();
			String assertionId = generator.generateIdentifier().trim();

            JSONObject samlResponseParams = new JSONObject();
            samlResponseParams.put("_ASSERTION_ID",assertionId);
            // ID is the incoming request's identifier. When it is present it becomes InResponseTo
            // on both the Response and the SubjectConfirmationData; when it is absent both are
            // left out, as for an unsolicited response.
            if(samlProps.has("ID")){
                samlResponseParams.put("_REQUEST_ID",samlProps.getString("ID"));
            }
            samlResponseParams.put("_RESPONSE_ID",responseId);
            samlResponseParams.put("_ISSUER",responseIssuer);
            samlResponseParams.put("_NAMEID",emailId);
            if(serviceurl != null){
                // The URL is used as given for Destination and Recipient.
                samlResponseParams.put("_ACS_URL", serviceurl);
            }

            // When neither URL key was supplied, assertionURL is null here. org.json's put with a
            // null value stores nothing, so buildSAMLAssertion later fails on getString and
            // returns null.
            samlResponseParams.put("_ASSRTION_URL",assertionURL);
            if(samlProps.has("USER_ATTRIB_DETAILS")){
                samlResponseParams.put("USER_ATTRIB_DETAILS",samlProps.getJSONArray("USER_ATTRIB_DETAILS"));
            }

            String samlResponse = buildSAMLResponse(samlResponseParams);

            // The assertion is always signed. SIGNED_SAML_RESPONSE decides whether the enclosing
            // Response gets a second signature. The assertion and response IDs passed here must be
            // the ones already stored in the XML.
            samlResponse = getSignedSAMLResponse(samlResponse,assertionId,responseId,SSOSAMLUtil.getPrivateKey(samlProps.getString("PRIVATE_KEY")),samlProps.getString("SHA_METHOD"),samlProps.getBoolean("SIGNED_SAML_RESPONSE"),samlProps.getString("CN_METHOD"),samlProps.getString("CERTIFICATE"));
			samlResponse = SSOSAMLUtil.base64Encode(samlResponse);
            return samlResponse;
		}catch (CertificateExpiredException ce){
            throw new CertificateExpiredException("Expired X-509 Certificate");
        }catch (Exception e){
            LOGGER.log(Level.INFO,"Exception :: ", e); //No I18N
            return null;
        }
    }

    /**
     * Creates the Response element, attaches a Success status and the assertion, and marshals it
     * to an XML string. _ISSUER, _RESPONSE_ID and _ACS_URL are required. Any failure, including a
     * missing key, is logged and yields null.
     */
    public static String buildSAMLResponse(JSONObject samlResponseParams) throws Exception{
        try {
            Response samlResponse = new ResponseBuilder().buildObject();//using Response class of OpenSAML, Creates a new Response Object
            Issuer issuer = buildIssuer(samlResponseParams.getString("_ISSUER"));//creates a new Issuer Object
            samlResponse.setIssuer(issuer);//sets the issuer

            samlResponse.setID(samlResponseParams.getString("_RESPONSE_ID"));//set the response id
            if(samlResponseParams.has("_REQUEST_ID")){
                samlResponse.setInResponseTo(samlResponseParams.getString("_REQUEST_ID"));
            }
            samlResponse.setDestination(samlResponseParams.getString("_ACS_URL"));

            samlResponse.setStatus(buildStatus("urn:oasis:names:tc:SAML:2.0:status:Success",null));//building status for response
            samlResponse.setVersion(SAMLVersion.VERSION_20); //sets the SAML Version

            // A single clock reading serves as the IssueInstant of both the Response and the
            // Assertion, and also as the start of the Conditions window.
            DateTime issueInstant = new DateTime(); //Gets Present system time
            samlResponse.setIssueInstant(issueInstant);//sets the IssueInstant attribute of the response

            Assertion assertion = buildSAMLAssertion(samlResponseParams,issueInstant);// builds SAML Assertion
            samlResponse.getAssertions().add(assertion); //adds assertion to the saml response

            // Marshalling needs the OpenSAML builder and marshaller factories to be configured
            // before this runs.
            Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(samlResponse);
            org.w3c.dom.Element authDOM = marshaller.marshall(samlResponse);
            StringWriter rspWrt = new StringWriter();
            XMLHelper.writeNode(authDOM, rspWrt);
            String samlResponseXML = rspWrt.toString();
            LOGGER.log(Level.INFO, samlResponseXML);
            return samlResponseXML;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, null, e);
            LOGGER.log(Level.INFO,"Exception :: ", e); //No I18N
            return null;
        }
    }

    /**
     * Creates the assertion: a subject with an e-mail NameID and a bearer confirmation, one
     * password-over-protected-transport authentication statement, optional user attributes, and an
     * audience-restricted validity window. Every time limit shares the notOnOrAfter value computed
     * here.
     */
    private static Assertion buildSAMLAssertion(JSONObject samlResponseParams, DateTime issueInstant) throws Exception{
        try {
            Assertion samlAssertion = new AssertionBuilder().buildObject();//using Assertion class of OpenSAML, creae a new Assertion Object
            samlAssertion.setID(samlResponseParams.getString("_ASSERTION_ID"));
            samlAssertion.setVersion(SAMLVersion.VERSION_20);//sets the SAML Version
            samlAssertion.setIssueInstant(issueInstant);//sets the IssueInstant attribute of the assertion

            int timeToExpire = 2;
            // An explicit SAML_RESPONSE_NOTONORAFTER in the parameters takes precedence over the
            // product-wide setting. An empty or null value keeps the default of 2 hours. A
            // non-numeric value makes parseInt throw, and the method returns null.
            String responseExpireTime = samlResponseParams.optString("SAML_RESPONSE_NOTONORAFTER", CommonUtil.getProductParamValue("SAML_RESPONSE_NOTONORAFTER"));
            if (responseExpireTime != null && !responseExpireTime.equals("")) {
                timeToExpire = Integer.parseInt(responseExpireTime);
            }
            // timeToExpire is in hours. The default is 2, giving 2 * 60 * 60 * 1000 = 7,200,000
            // ms. The product is computed as long, so large hour values do not overflow.
            DateTime notOnOrAfter = new DateTime(issueInstant.getMillis() + (timeToExpire * 60L * 60 * 1000));

            Issuer issuer = buildIssuer(samlResponseParams.getString("_ISSUER"));//creates a new Issuer Object
            samlAssertion.setIssuer(issuer);//sets the issuer

            Subject subject = new SubjectBuilder().buildObject(); //creates a new Subject object

            NameID nameId  = new NameIDBuilder().buildObject();
            nameId.setValue(samlResponseParams.getString("_NAMEID"));
            nameId.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
            subject.setNameID(nameId);

            //builds the subject confirmation object
            SubjectConfirmation subjectConfirmation = new SubjectConfirmationBuilder().buildObject();
            // Bearer confirmation means whoever presents the assertion is treated as the subject.
            // Recipient, NotOnOrAfter and InResponseTo below limit where, until when and for which
            // request it may be presented.
            subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");//set the bearer method for subject confirmation
            //builds the subject confirmation data object
            SubjectConfirmationData subjectConfirmationData = new SubjectConfirmationDataBuilder().buildObject();
            subjectConfirmationData.setRecipient(samlResponseParams.getString("_ACS_URL"));
            subjectConfirmationData.setNotOnOrAfter(notOnOrAfter);
            if(samlResponseParams.has("_REQUEST_ID")){
                subjectConfirmationData.setInResponseTo(samlResponseParams.getString("_REQUEST_ID"));// sets the id of the request this response answers
            }

            subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);
            subject.getSubjectConfirmations().add(subjectConfirmation); //添加subjectConfirmation对象到subject中
            samlAssertion.setSubject(subject);//添加subject对象到Assertion那件

            AuthnStatement authStmt = new AuthnStatementBuilder().buildObject();//创建AuthnStatemnt对象
            // AuthnInstant takes a new clock reading, so it can be a few milliseconds later than
            // issueInstant.
            authStmt.setAuthnInstant(new DateTime());
            // The response ID is reused as the session index, so each response starts its own
            // session identifier.
            authStmt.setSessionIndex(samlResponseParams.getString("_RESPONSE_ID"));
            authStmt.setSessionNotOnOrAfter(notOnOrAfter);

            AuthnContext authContext = new AuthnContextBuilder().buildObject(); //Create an authnContext, Which specifies the context of how a user has been authenticated
            AuthnContextClassRef authCtxClassRef = new AuthnContextClassRefBuilder().buildObject();

            authCtxClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"); //sets the authn context class

            authContext.setAuthnContextClassRef(authCtxClassRef); //add the authnContextClassRef to the authContext

            authStmt.setAuthnContext(authContext);
            samlAssertion.getAuthnStatements().add(authStmt); //add the authnStatement to the assertion

            // The attribute statement is added only when USER_ATTRIB_DETAILS was passed in. If
            // building it fails part way, the attributes added before the failure are kept.
            if(samlResponseParams.has("USER_ATTRIB_DETAILS")){
                samlAssertion.getAttributeStatements().add(buildAttributeStatement(samlResponseParams.getJSONArray("USER_ATTRIB_DETAILS")));//add the attribute statement to the SAML Assertion
            }

            AudienceRestriction audienceRestriction = new AudienceRestrictionBuilder().buildObject();
            Audience audience = new AudienceBuilder().buildObject();
            // The audience is the Audience property or, failing that, the ACS URL, as chosen in
            // getSAMLResponse.
            audience.setAudienceURI(samlResponseParams.getString("_ASSRTION_URL"));
            audienceRestriction.getAudiences().add(audience);
            Conditions conditions = new ConditionsBuilder().buildObject(); //create conditions object specifying the constraints
            // The assertion is valid from issueInstant up to, but not including, notOnOrAfter.
            // With the 2-hour default, an assertion issued at 10:00:00 stops being valid at
            // 12:00:00.
            conditions.setNotBefore(issueInstant);
            conditions.setNotOnOrAfter(notOnOrAfter);
            conditions.getAudienceRestrictions().add(audienceRestriction);  //audience to which the assertion is valid
            samlAssertion.setConditions(conditions); // add conditions to the assertion
            return samlAssertion;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, null, e);
            LOGGER.log(Level.INFO,"Exception :: ", e); //No I18N
            return null;
        }
    }

    /**
     * Wraps the given string as an Issuer element. It is called once for the Response and once for
     * the Assertion, because a single OpenSAML object cannot have two parents.
     */
    public static Issuer buildIssuer(String issuerURL){
        try {
            IssuerBuilder issuerBuilder = new IssuerBuilder();//creates a new IssuerBuilder
            Issuer issuer = issuerBuilder.buildObject();//creates a new Issuer Object
            issuer.setValue(issuerURL);//sets the value for issuer
            return issuer;
        }catch (Exception e){
            LOGGER.log(Level.INFO,"Exception :: ", e); //No I18N
            return null;
        }
    }

    /**
     * Builds a Status from a status code URI and an optional message. The only call here passes
     * Success and no message, so no StatusMessage is emitted.
     */
    private static Status buildStatus(String successStatus, String statusMsg){
        Status status = new StatusBuilder().buildObject(); //creates a new Status Builder and Status Object
        StatusCode statusCode=new StatusCodeBuilder().buildObject();    //creates a new StatusCode Object

        statusCode.setValue(successStatus);//sets the value for StatusCode
        status.setStatusCode(statusCode);//sets the statuscode

        if (statusMsg != null) {
            StatusMessage statMesssage = new StatusMessageBuilder().buildObject();
            statMesssage.setMessage(statusMsg);
            status.setStatusMessage(statMesssage);
        }
        return status;
    }

    /**
     * Turns each array entry's ATTRIB_NAME and ATTRIB_VALUE into an Attribute with one string
     * value, in array order. A null array returns null. A missing key in an entry is logged, and
     * the statement is returned with only the earlier attributes.
     */
    private static AttributeStatement buildAttributeStatement(JSONArray userAttributes) throws Exception {
        AttributeStatement attributeStmt = null;
        try {
            if(userAttributes!= null){
                attributeStmt =new AttributeStatementBuilder().buildObject();//creates anew AttributeStatement Object
                for(int i=0;i<userAttributes.length();i++){
                    Attribute attribute = new AttributeBuilder().buildObject(); //creates a new Attribute Object
                    JSONObject userAttribute = userAttributes.getJSONObject(i);
                    String attribName = userAttribute.getString("ATTRIB_NAME"); //No I18N
                    String attribValue = userAttribute.getString("ATTRIB_VALUE");
                    attribute.setName(attribName);
                    attribute.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified"); //No I18N
                    // AttributeValue needs an explicit xs:string type, so the value is built
                    // through the global XSString builder under the AttributeValue element name,
                    // not with a plain AttributeValue builder.
                    XSStringBuilder stringBuilder = (XSStringBuilder) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME);
                    XSString stringValue = stringBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                    stringValue.setValue(attribValue);
                    attribute.getAttributeValues().add(stringValue);
                    attributeStmt.getAttributes().add(attribute);
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO,"Exception :: ", e); //No I18N
        }
        return attributeStmt;
    }

    /**
     * Signs the first Assertion element and re-serializes the document. When signedSAMLResponse is
     * true, it then signs the whole Response as well. An expired certificate is rethrown; any
     * other failure is logged and returns null.
     */
    public static String getSignedSAMLResponse(String samlResponse,String responseAssertionId,String responseId,PrivateKey privateKey,String shaMethod,boolean signedSAMLResponse,String cnMethod,String certificate)throws CertificateExpiredException, Exception{
        try {
            SAXBuilder builder = new SAXBuilder();
            // DOCTYPE declarations are rejected, so the response string is parsed without
            // processing any DTD.
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes("UTF-8")));
            org.jdom.Element docRootElement = doc.getRootElement();
            doc = docRootElement.getDocument();

            XMLOutputter xmlOutputter = new XMLOutputter();
            StringWriter elemStrWriter = new StringWriter();
            xmlOutputter.output(doc, elemStrWriter);

            byte[] xmlBytes = elemStrWriter.toString().getBytes("UTF-8");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required because the elements are looked up with
            // getElementsByTagNameNS. A non-aware parse would match none of them.
            dbf.setNamespaceAware(true);

            DocumentBuilder dBuilder = dbf.newDocumentBuilder();
            org.w3c.dom.Document responseDocument = dBuilder.parse(new ByteArrayInputStream(xmlBytes));
            Element w3cElement = responseDocument.getDocumentElement();

            String SAML_ASSERTION_NS_URI = "urn:oasis:names:tc:SAML:2.0:assertion";
            // The enveloped signature is placed inside the first Assertion. If no Assertion
            // exists, item(0) is null and the DOMSignContext constructor throws, which ends in the
            // generic catch.
            DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Assertion").item(0));//this means signature will be added to this element
            dsc.setDefaultNamespacePrefix("ds");

            Node xmlSigInsertionPoint = null;
            NodeList nodeList = w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Subject");
            // setNextSibling puts the Signature immediately before the last Subject, which places
            // it after the assertion's Issuer as the SAML schema expects. If there were no
            // Subject, item(-1) returns null and the signature would simply be appended.
            xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
            dsc.setNextSibling(xmlSigInsertionPoint);

            Element assertionElement = (Element)w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Assertion").item(0);
            // The ID is rewritten with the same value the builder stored, and then registered as a
            // DOM ID attribute. This lets lookups by that value, which XML signature reference
            // resolution relies on, find the Assertion. Without the registration, the reference
            // cannot be resolved when signing.
            assertionElement.setAttributeNS(null, "ID", responseAssertionId);//No I18N
            Attr idAttr = assertionElement.getAttributeNode("ID"); //No I18N
            assertionElement.setIdAttributeNode(idAttr, true);

            XMLSignature signature = SSOSAMLUtil.getSignature(responseAssertionId,shaMethod,cnMethod,certificate);
            signature.sign(dsc);

            DOMBuilder domBuilder = new DOMBuilder();
            // The signed DOM is converted back to JDOM and made the document root, so the output
            // below contains the signature.
            org.jdom.Element signedElement = domBuilder.build(w3cElement);

            doc.setRootElement((org.jdom.Element) signedElement.detach());


            xmlOutputter = new XMLOutputter();
            samlResponse = xmlOutputter.outputString(doc);
            if(!signedSAMLResponse){
                return samlResponse;
            }
            // The response signature is added after the assertion signature so that it covers the
            // signed assertion. Signing in the other order would change the signed content and
            // break the outer signature.
            return getSignedSAMLMsg(samlResponse,responseId,privateKey,shaMethod,cnMethod,certificate);
        }catch (CertificateExpiredException ce){
            throw new CertificateExpiredException("Expired X-509 Certificate");
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Adds an enveloped signature to the Response root element, using the same parse, sign and
     * convert-back steps as the assertion signing. The input is expected to carry its assertion
     * signature already.
     */
    public static String getSignedSAMLMsg(String samlResponse,String responseId,PrivateKey privateKey,String shaMethod,String cnMethod,String certificate)throws Exception{
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes("UTF-8")));
            org.jdom.Element docRootElement = doc.getRootElement();
            doc = docRootElement.getDocument();

            XMLOutputter xmlOutputter = new XMLOutputter();
            StringWriter elemStrWriter = new StringWriter();
            xmlOutputter.output(doc, elemStrWriter);

            byte[] xmlBytes = elemStrWriter.toString().getBytes("UTF-8");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);

            DocumentBuilder dBuilder = dbf.newDocumentBuilder();
            org.w3c.dom.Document responseDocument = dBuilder.parse(new ByteArrayInputStream(xmlBytes));
            Element w3cElement = responseDocument.getDocumentElement();

            String SAML_PROTOCOL_NS_URI = "urn:oasis:names:tc:SAML:2.0:protocol";
            // The signing parent is the root Response element itself, so the signature covers the
            // whole message, embedded assertion included.
            DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement);//this means signature will be added to this element
            dsc.setDefaultNamespacePrefix("ds");

            Node xmlSigInsertionPoint = null;
            NodeList nodeList = w3cElement.getElementsByTagNameNS(SAML_PROTOCOL_NS_URI, "Status");
            xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
            // The Signature goes just before the last protocol Status element, which follows the
            // Response's Issuer as the schema order requires.
            dsc.setNextSibling(xmlSigInsertionPoint);

            Element responseElement = w3cElement;
            // Registering the Response's ID as a DOM ID attribute lets the signature's reference
            // to responseId resolve to this element.
            responseElement.setAttributeNS(null, "ID", responseId);//No I18N
            Attr idAttr = responseElement.getAttributeNode("ID"); //No I18N
            responseElement.setIdAttributeNode(idAttr, true);

            XMLSignature signature = SSOSAMLUtil.getSignature(responseId,shaMethod,cnMethod,certificate);
            signature.sign(dsc);

            DOMBuilder domBuilder = new DOMBuilder();
            org.jdom.Element signedElement = domBuilder.build(w3cElement);

            doc.setRootElement((org.jdom.Element) signedElement.detach());

            xmlOutputter = new XMLOutputter();
            samlResponse = xmlOutputter.outputString(doc);
            return samlResponse;
        }catch (CertificateExpiredException ce){
            throw new CertificateExpiredException("Expired X-509 Certificate");
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
